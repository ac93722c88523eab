/*
 * Shows one chat channel's message history and keeps it in step with a socket connection and a
 * paged HTTP API. onStart registers a listener with the shared ChatManager and reconnects. It then
 * starts the detail request, which joins the room, and the newest-page request, each on its own
 * thread, with results posted back to the UI thread. Scrolling to the top raises page and prepends
 * older items, while sent and received messages are appended. The loading, ready, endReached and
 * scrollIndex flags coordinate these paths, and the detail and list are cached in preferences per
 * channelIndex so onActivityCreated can show the last copy before the network answers.
 */
package net.lorlafen.mobile.fragment

import android.graphics.Rect
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import io.socket.emitter.Emitter
import com.google.gson.Gson
import icon.font.drawable.IconDrawable
import net.lorlafen.mobile.R
import net.lorlafen.mobile.chat.ChatManager
import net.lorlafen.mobile.chat.DeviceUtil
import net.lorlafen.mobile.fragment.chat.MessageDetailAdapter
import net.lorlafen.mobile.fragment.chat.MessageLogger
import net.lorlafen.mobile.paging.ListResponse
import net.lorlafen.mobile.paging.LoginUserVO
import net.lorlafen.mobile.paging.MessageInfo
import net.lorlafen.mobile.paging.PageRequest
import net.lorlafen.mobile.paging.PageResult
import org.json.JSONObject
import java.net.URLDecoder
import java.util.Date

/**
 * onCreate reads channelIndex from the arguments bundle, so the fragment must be created with an
 * int under MESSAGE_CHANNEL_IDX, or onCreate throws on a null bundle.
 */
open class MessageDetailFrag : Fragment() {
    private val tag = "MessageDetailFrag"
    protected lateinit var contentsView: View
    var listView: ListView? = null
        private set
    /**
     * Holds the page-1 result or the cached list; it reaches the adapter through its constructor
     * in updateAdapter or through setItems.
     */
    var messages: ArrayList<PageRequest>? = null
    var detail: MessageInfo? = null
    var adapter: MessageDetailAdapter? = null
        private set
    var inputText: EditText? = null
        private set
    private var sendButton: ImageButton? = null
    var loginUser: LoginUserVO? = null
        private set
    /**
     * True while a page request is in flight, so the scroll listener cannot start a second one;
     * cleared by failedLoading, by a non-zero result count, or after updateAdapter's posted
     * scroll.
     */
    var loading = false
    /**
     * 1-based page sent as p; the scroll listener raises it before each older-page load, and
     * onStart resets it to 1.
     */
    var page = 1
    /**
     * -1 means scroll to the end; otherwise it is the item count before a prepend, e.g. 20 shown
     * plus 20 older gives selection 40 - 20 = 20, the previously first item.
     */
    var scrollIndex = -1
    /**
     * Set when an older page comes back empty; loadMessageList then returns at once until onStart
     * clears it.
     */
    var endReached = false
    /**
     * Set after the first list response is handled; sendMessage and the top-of-list paging wait
     * for it.
     */
    var ready = false
    private var session: Any? = null
    /**
     * Sent as n in both requests and used as the suffix of both cache keys.
     */
    var channelIndex = 0
        private set
    private val gson = Gson()

    /**
     * Assigned in onCreate; any use before then throws.
     */
    lateinit var chatUtil: ChatManager

    // Socket event listener: turns a received JSON message into a list item
    private val messageCallback = object : Emitter.Listener {
        override fun call(vararg args: Any?) {
            activity?.runOnUiThread {
                Log.d(tag, "Message received: " + args[0].toString())
                // JSON keys are copied into the PageRequest setters as they stand, and the text is
                // URL-decoded as UTF-8; a missing key makes getInt or getString throw inside this
                // block.
                val data = (args[0] as JSONObject)
                val item = PageRequest()
                item.setTotalCount(data.getInt("seq_no"))
                item.setPageCount(data.getInt("receiver_no"))
                item.setFilterType(data.getInt("channel_id"))
                item.setSortKey(URLDecoder.decode(data.getString("msg"), "UTF-8"))
                item.setUpdatedAt(data.getLong("regist_date"))
                addMessage(item)
            }
        }
    }

    /**
     * Fetches page number page off the UI thread, then on the UI thread either prepends an older
     * page (page > 1) or replaces the list and its cache (page 1); called from onStart and the
     * scroll listener.
     */
    fun loadMessageList() {
        if (endReached) {
            return
        }
        // Set before the thread starts so scroll events during the request do not queue another
        // load.
        loading = true
        Thread {
            try {
                val response: String? = DeviceUtil.postRequest(activity!!, "https://service.example/device/api/getMessageDetailList.do", "p=$page&n=$channelIndex")
                activity?.runOnUiThread {
                    try {
                        val gson = Gson()
                        // Parsing runs on the UI thread, so a malformed body lands in the inner
                        // catch, which rolls page back.
                        val result = gson.fromJson(response, ResponseTypeToken().type) as PageResult<PageRequest>
                        if (page > 1) {
                            // Older page: remember the old count to keep the scroll position
                            scrollIndex = adapter!!.getCount()
                            if (result.getItems()!!.size > 0) {
                                val items: MutableList<PageRequest> = ArrayList<PageRequest>(result.getItems()!!)
                                (adapter?.getItems() as ArrayList<PageRequest>).addAll(0, items)
                            } else {
                                DeviceUtil.showToast("마지막 페이지입니다.", activity!!)
                                // Only an empty older page ends paging; an empty page 1 just
                                // leaves an empty list.
                                endReached = true
                            }
                        } else {
                            // A first page always scrolls to the newest message.
                            scrollIndex = -1
                            if (result.getItems()!!.size > 0) {
                                messages = ArrayList<PageRequest>(result.getItems()!!)
                            } else {
                                messages = ArrayList<PageRequest>()
                            }

                            val editor = DeviceUtil.getPreferencesEditor(activity!!)
                            // Only page 1 is cached here; onStop later saves the adapter's whole
                            // list under the same key.
                            editor.putString("DATA_MESSAGE_DETAIL_LIST_" + channelIndex, gson.toJson(messages))
                            editor.commit()
                            adapter?.setItems(messages)
                        }

                        Log.d("MessageListFrag", response ?: "")
                        ready = true
                        // A zero count is the normal path: updateAdapter refreshes and clears
                        // loading after its posted scroll; any other count shows the cursor text
                        // as a toast and clears loading directly.
                        if (result.getCount() == 0) {
                            updateAdapter()
                        } else {
                            loading = false
                            DeviceUtil.showToast(result.getCursor(), activity!!)
                        }
                    } catch (e: Throwable) {
                        Log.e(tag, e.localizedMessage)
                        e.printStackTrace()
                        failedLoading()
                        DeviceUtil.showToast(e.localizedMessage, activity!!)
                    }
                }
            } catch (e: Throwable) {
                Log.e(tag, e.localizedMessage)
                e.printStackTrace()
                activity?.runOnUiThread {
                    failedLoading()
                    DeviceUtil.showToast(e.localizedMessage, activity!!)
                }
            }
        }.start()
    }

    // A failed page may be asked again: the next scroll to the top loads the same page
    private fun failedLoading() {
        loading = false
        // E.g. a failed page 3 goes back to 2, so the next scroll to the top asks for 3 again;
        // page 1 is never lowered.
        if (page > 1) {
            page = page - 1
        }
    }

    /**
     * Unlike loadMessageList, the JSON is parsed on the background thread, so a parse failure
     * reaches the outer catch; code 0 stores, caches and joins the room, and any other code shows
     * the server message.
     */
    fun loadDetail() {
        Thread {
            try {
                val response: String? = DeviceUtil.postRequest(activity!!, "https://service.example/device/api/getMessageDetail.do", "n=$channelIndex")
                val gson = Gson()
                val result = gson.fromJson(response, ResultTypeToken().type) as ListResponse<MessageInfo>
                Log.d("MessageListFrag", response ?: "")

                activity?.runOnUiThread {
                    if (result.getCode() == 0) {
                        detail = result.getData() as MessageInfo?
                        val editor = DeviceUtil.getPreferencesEditor(activity!!)
                        editor.putString("DATA_MESSAGE_DETAIL_" + channelIndex, gson.toJson(result.getData()))
                        editor.commit()

                        // Needs loginUser, which is read from preferences in onActivityCreated,
                        // and a non-null last message in the detail.
                        chatUtil.joinRoom(detail!!.getLastMessage()!!, loginUser!!.getUserId()!!, channelIndex.toString())
                    } else {
                        DeviceUtil.showToast(result.getMessage(), activity!!)
                    }
                }
            } catch (e: Throwable) {
                Log.e(tag, e.localizedMessage)
                e.printStackTrace()
                activity?.runOnUiThread {
                    DeviceUtil.showToast(e.localizedMessage, activity!!)
                }
            }
        }.start()
    }

    /**
     * The text is sent on its own thread and echoed into the list at once, without waiting for the
     * server; nothing is sent until the first list load and the detail are both in.
     */
    fun sendMessage(msg: String) {
        if (msg.equals("")) {
            return
        }
        if (!ready || detail == null) {
            activity?.runOnUiThread {
                DeviceUtil.showToast("데이터를 업데이트 중입니다.", activity!!)
            }
            return
        }
        try {
            Log.d(tag, "Send Message: $msg")

            Thread {
                // Argument order is last message, user id, type, unread count, then the text, each
                // converted to String.
                chatUtil.sendMessage(detail!!.getLastMessage()!!, loginUser!!.getUserId()!!, detail!!.getType().toString(), detail!!.getUnreadCount().toString(), msg)
            }.start()
            val item = PageRequest()
            // The echo needs a numeric user id; toInt throws otherwise and the catch shows an
            // error toast, though the send thread has already started by then.
            item.setTotalCount(loginUser!!.getUserId()!!.toInt())
            item.setPageCount(detail!!.getType())
            item.setFilterType(detail!!.getUnreadCount())
            item.setSortKey(msg)
            item.setUpdatedAt(Date().getTime())
            addMessage(item)
        } catch (e: Throwable) {
            Log.e(tag, e.message ?: "")
            e.printStackTrace()
            activity?.let { it.runOnUiThread(ErrorToastRunnable(it, e)) }
        }
    }

    /**
     * Shows cached data before the network answers; runs after onCreate, so channelIndex is
     * already set, and after onCreateView, so listView exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        try {
            val preferences = DeviceUtil.getPreferences(activity!!)
            var jsonString: String? = preferences.getString("LOGIN_USER_INFO", "")
            // This check only skips a null from getString; whatever Gson returns for the stored
            // text is assigned as is.
            if (jsonString != null) {
                loginUser = gson.fromJson(jsonString, LoginUserVO::class.java)
            }
            jsonString = preferences.getString("DATA_MESSAGE_DETAIL_" + channelIndex, "")
            if (jsonString != null) {
                detail = gson.fromJson(jsonString, MessageInfo::class.java)
            }

            jsonString = preferences.getString("DATA_MESSAGE_DETAIL_LIST_" + channelIndex, "")
            if (jsonString != null) {
                // updateAdapter builds and attaches the adapter here when the cache gives a list.
                messages = gson.fromJson(jsonString, MessageListTypeToken().type) as ArrayList<PageRequest>?
                updateAdapter()
            }
        } catch (e: Throwable) {
            Log.e(tag, e.localizedMessage)
            e.printStackTrace()

            DeviceUtil.showToast(e.localizedMessage, activity!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared ChatManager instance; onStart and onStop set and clear its listener, so only one
        // listener is active at a time.
        chatUtil = ChatManager.companion.getInstance()

        channelIndex = this.arguments!!.getInt("MESSAGE_CHANNEL_IDX")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentsView = inflater.inflate(R.layout.view_content_message_detail, container, false)

        inputText = contentsView.findViewById(R.id.inputText)

        sendButton = contentsView.findViewById(R.id.btnSend)
        val icon = IconDrawable(activity, R.string.fa_arrow_up_solid, true, false)
        icon.setIconSize(24.0f)
        icon.setIconColor(ContextCompat.getColor(activity!!, R.color.color_text_highlight))

        sendButton?.setImageDrawable(icon)
        // The text is read and sent first, and clearing is posted to the view queue so it runs
        // after the send call returns.
        sendButton?.setOnClickListener {
            activity?.runOnUiThread {
                sendMessage(inputText!!.getText().toString())
                inputText!!.post(Runnable { inputText!!.getEditableText().clear() })
            }
        }
        // Only the Done action sends; returning false leaves the event to the default handling as
        // well.
        inputText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                activity?.runOnUiThread {
                    sendMessage(inputText!!.getText().toString())
                    inputText!!.post(Runnable { inputText!!.getEditableText().clear() })
                }
            }
            false
        }

        // When the soft keyboard covers more than 15% of the screen, jump to the last message
        contentsView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()

            contentsView.getWindowVisibleDisplayFrame(r)
            // E.g. a root 2000 px high with a visible bottom at 1200 gives 800, above 300, so the
            // list jumps; this check runs on every layout pass while the keyboard is up.
            val heightDiff = contentsView.rootView.height - r.bottom
            if (heightDiff > contentsView.getRootView().getHeight() * 0.15) {
                activity?.runOnUiThread {
                    listView?.setSelection(adapter!!.count)
                }
            }
        }
        listView = contentsView.findViewById(R.id.messageList)
        // The adapter is usually still null here; updateAdapter attaches it once data exists.
        listView?.setAdapter(adapter)
        listView?.setDivider(null)
        listView?.setDividerHeight(0)

        // Reaching the top of the list loads the next (older) page
        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // ready and !loading allow only one request at a time; page is raised before the
                // call, and failedLoading undoes it on error.
                if (firstVisibleItem == 0 && ready && !loading) {
                    Log.i("SCROLLING UP", "TRUE")
                    this@MessageDetailFrag.page = this@MessageDetailFrag.page + 1
                    loadMessageList()
                }
            }
        })

        // Registered with this fragment as lifecycle owner, so back goes up the navigation graph
        // only while the fragment is started.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                NavHostFragment.findNavController(this@MessageDetailFrag).navigateUp()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)

        return contentsView
    }

    override fun onStart() {
        super.onStart()
        Log.d(tag, "onStart")
        chatUtil.setListener(object : MessageLogger {
            override fun log(msg: Array<Any?>) {
                // Runs on the socket's thread; only the item building is moved to the UI thread.
                super.log(msg)

                Log.d(tag, "Message received: " + msg[0].toString())
                val data = msg[0] as JSONObject
                activity?.runOnUiThread {
                    val item = PageRequest()
                    item.setTotalCount(data.getInt("seq_no"))
                    item.setPageCount(data.getInt("receiver_no"))
                    item.setFilterType(data.getInt("channel_id"))
                    // Raw text first, so if Base64 decoding below fails the undecoded string is
                    // kept and a toast is shown.
                    item.setSortKey(data.getString("msg"))

                    // The message text arrives Base64 encoded
                    try {
                        item.setSortKey(String(Base64.decode(data.getString("msg").toByteArray(Charsets.UTF_8), Base64.NO_WRAP), Charsets.UTF_8))
                    } catch (e: Throwable) {
                        Log.e(tag, e.localizedMessage)
                        e.printStackTrace()

                        DeviceUtil.showToast(e.localizedMessage, activity!!)
                    }

                    item.setUpdatedAt(data.getLong("regist_date"))
                    addMessage(item)
                }
            }
        })
        // The listener is set before reconnecting, and both loads start right after, running in
        // parallel.
        session = chatUtil.reconnectSocket()

        // Coming back: the list is loaded again from its first (newest) page
        page = 1
        // Cleared so a new visit can page back again after an earlier one reached the end.
        endReached = false
        loadDetail()
        loadMessageList()
    }

    override fun onStop() {
        super.onStop()
        Log.d(tag, "onStop")

        val editor = DeviceUtil.getPreferencesEditor(activity!!)
        // Saves the adapter's whole list, including prepended older pages and live messages, under
        // the page-1 cache key.
        editor.putString("DATA_MESSAGE_DETAIL_LIST_" + channelIndex, gson.toJson(adapter?.getItems()))
        editor.commit()

        // Clears the listener before disconnecting so socket callbacks stop updating this
        // fragment.
        chatUtil.setListener(null)
        chatUtil.disconnectSocket()
    }

    /**
     * Refreshes and scrolls an existing adapter, or on first data builds one from messages, detail
     * and loginUser; in both cases loading is cleared only after the posted scroll runs.
     */
    fun updateAdapter() {
        try {
            if (adapter != null) {
                adapter?.notifyDataSetChanged()

                // Count taken after the refresh, before the posted scroll, so the scrollIndex
                // offset matches the list just prepended.
                val position = adapter?.getCount()!!

                Log.d(tag, "Current Position: $position, Index: $scrollIndex")
                listView?.post {
                    if (scrollIndex > -1) {
                        listView?.setSelection(position - scrollIndex)
                        scrollIndex = -1
                    } else {
                        listView?.setSelection(position)
                    }
                    loading = false
                }
            } else if (messages != null) {
                // detail and loginUser are passed as they are at this moment and may still be
                // null.
                adapter = MessageDetailAdapter(activity!!, messages!!, detail, loginUser)
                listView?.setAdapter(adapter)
                listView?.post {
                    listView?.setSelection(adapter!!.getCount())
                    loading = false
                }
            }
        } catch (e: Throwable) {
            Log.e(tag, e.localizedMessage)
            e.printStackTrace()
            DeviceUtil.showToast(e.localizedMessage, activity!!)
        }
    }

    /**
     * Appends to the adapter's own list, then refreshes and scrolls to the end; with no adapter
     * yet the null check throws and only a toast is shown.
     */
    fun addMessage(newDt: PageRequest) {
        try {
            (adapter!!.getItems() as ArrayList<PageRequest>).add(newDt)
            activity?.runOnUiThread {
                adapter!!.notifyDataSetChanged()
                listView?.post {
                    listView?.setSelection(adapter!!.getCount())
                }
            }
        } catch (e: Throwable) {
            Log.e(tag, e.localizedMessage)
            e.printStackTrace()
            activity?.runOnUiThread {
                DeviceUtil.showToast(e.localizedMessage, activity!!)
            }
        }
    }

    companion object
}
