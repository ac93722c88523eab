/*
 * Captures ArrayList<PageRequest> as a full generic type for Gson deserialization.
 */
package net.lorlafen.mobile.fragment

import com.google.gson.reflect.TypeToken
import net.lorlafen.mobile.paging.PageRequest

class MessageListTypeToken internal constructor() : TypeToken<ArrayList<PageRequest>>()
