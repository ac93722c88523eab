package net.lorlafen.mobile.fragment

import com.google.gson.reflect.TypeToken
import net.lorlafen.mobile.paging.ListResponse
import net.lorlafen.mobile.vo.MessageChannelVO

class ResultTypeToken internal constructor() : TypeToken<ListResponse<MessageChannelVO>>()
