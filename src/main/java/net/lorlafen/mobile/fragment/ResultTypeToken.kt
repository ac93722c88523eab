/*
 * Captures ListResponse<MessageInfo> with its type argument for Gson calls that need the generic
 * type.
 */
package net.lorlafen.mobile.fragment

import com.google.gson.reflect.TypeToken
import net.lorlafen.mobile.paging.ListResponse
import net.lorlafen.mobile.paging.MessageInfo

class ResultTypeToken internal constructor() : TypeToken<ListResponse<MessageInfo>>()
