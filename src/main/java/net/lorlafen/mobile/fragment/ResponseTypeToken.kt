/*
 * Captures PageResult<PageRequest> with its type argument, so Gson can deserialize paged results.
 */
package net.lorlafen.mobile.fragment

import com.google.gson.reflect.TypeToken
import net.lorlafen.mobile.paging.PageRequest
import net.lorlafen.mobile.paging.PageResult

class ResponseTypeToken internal constructor() : TypeToken<PageResult<PageRequest>>()
