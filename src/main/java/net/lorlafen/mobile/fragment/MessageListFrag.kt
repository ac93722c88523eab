/*
 * Shows messages in a ListView, first from a JSON copy saved in preferences, then from a server
 * request made on a background thread. onResume drives both: it parses the saved list, calls
 * updateAdapter, then starts loadMessageList, whose result is applied on the UI thread.
 * updateAdapter builds the adapter on first use and afterwards swaps its items. Tapping a row
 * saves that message under a detail key if none is stored, then navigates to the detail screen.
 */
package net.lorlafen.mobile.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.lorlafen.mobile.R
import net.lorlafen.mobile.chat.DeviceUtil
import net.lorlafen.mobile.fragment.chat.MessageListAdapter
import net.lorlafen.mobile.paging.MessageInfo
import net.lorlafen.mobile.paging.PageResult

open class MessageListFrag : Fragment() {
    protected lateinit var  contentsView: View
    private var listView: ListView? = null
    /**
     * Written both by loadMessageList's background thread and by onResume; updateAdapter reads it
     * and throws if it is still null.
     */
    var messages: PageResult<MessageInfo>? = null
    var adapter:MessageListAdapter? = null
        private set
    val gson:Gson = Gson()

    class MessageListResponseTypeToken : TypeToken<PageResult<MessageInfo>>()

    class MessageChannelListTypeToken : TypeToken<PageResult<MessageInfo>>()

    fun loadMessageList() {
        // The request runs off the main thread; requireActivity here throws IllegalStateException
        // if the fragment is detached before it runs.
        val th = Thread {
            val str = ""
            val url = "https://app.example/device/api/getMessageList.do"
            val r = DeviceUtil.postRequest(this.requireActivity(), url, str)
            this.messages = gson.fromJson(r, MessageListResponseTypeToken().type)

            Log.d("MessageListFrag", r ?: "")

            // The activity is read again after the request; if the fragment was detached
            // meanwhile, no UI work is done.
            val acc = activity
            if (acc != null) {
                acc.runOnUiThread {
                    // On success cache the list and refresh it, otherwise show the server's message
                    if (messages?.count == 0) {
                        val editor = DeviceUtil.getPreferencesEditor(acc)
                        // The raw response string is stored, so onResume can parse it into the
                        // same PageResult shape on the next visit.
                        editor.putString("DATA_MESSAGE_LIST", r)
                        editor.commit()
                        updateAdapter()
                    } else {
                        messages?.let { DeviceUtil.showToast(it.cursor, acc) }
                    }
                }
            }
        }
        th.start()
    }

    override fun onResume() {
        super.onResume()

        val pref = DeviceUtil.getPreferences(requireActivity())
        val dataJson = pref.getString("DATA_MESSAGE_LIST", "")
        // When nothing is saved, the default is returned, the parse and refresh are skipped, and
        // only the network load runs.
        if (dataJson != "") {
            this.messages = Gson().fromJson(dataJson, MessageChannelListTypeToken().type)
            updateAdapter()
        }
        loadMessageList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.contentsView = inflater.inflate(R.layout.view_content_message_list, container,false)
        this.listView = contentsView.findViewById(R.id.messageList)

        if (listView != null) {
            // adapter is still null on first creation; updateAdapter attaches it once data
            // arrives.
            this.listView!!.adapter = adapter
            this.listView!!.onItemClickListener = object: AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val msg = adapter?.getItem(position) as MessageInfo

                    val pref = DeviceUtil.getPreferences(requireActivity())
                    // Detail entries are keyed by the message's unreadCount, the same value passed
                    // below as MESSAGE_CHANNEL_IDX.
                    val dataJson = pref.getString("DATA_MESSAGE_DETAIL_" + msg.unreadCount, "")
                    val data = if (dataJson != null) gson.fromJson(dataJson, MessageInfo::class.java) else null
                    // An existing entry is kept; the tapped message is saved only when no stored
                    // detail parses.
                    if (data == null) {
                        val editor = DeviceUtil.getPreferencesEditor(requireActivity())
                        editor.putString(
                            "DATA_MESSAGE_DETAIL_" + msg.unreadCount,
                            gson.toJson(msg)
                        )
                        editor.commit()
                    }

                    val b = bundleOf(
                        "CONTENTS_TYPE" to "MESSAGE_DETAIL",
                        "MESSAGE_CHANNEL_IDX" to msg.unreadCount
                    )
                    val opt = NavOptions.Builder()
                        .setEnterAnim(R.anim.nav_default_enter_anim)
                        .setExitAnim(R.anim.nav_default_exit_anim)
                        .setPopEnterAnim(R.anim.nav_default_enter_anim)
                        .setPopExitAnim(R.anim.nav_default_exit_anim)
                        .build()
                    Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.messageDetailFrag, b, opt)
                }
            }
        }

        val parent:ComponentActivity = requireActivity()
        val backButtonPressedCallback = object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val navController = NavHostFragment.findNavController(this@MessageListFrag)
                navController.popBackStack()
            }
        }
        // Tied to this fragment's lifecycle, the callback intercepts back presses only while the
        // fragment is started and is removed when it is destroyed.
        parent.onBackPressedDispatcher.addCallback(this, backButtonPressedCallback)

        return contentsView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun updateAdapter() {
        if (adapter != null) {
            // Later calls reuse the adapter, hand it the new items and force the list to redraw.
            adapter!!.setMessages(messages!!.items)
            if (listView != null) {
                listView?.invalidateViews()
                listView?.refreshDrawableState()
            }
        } else {
            adapter = MessageListAdapter(requireActivity(), messages!!.items)
            listView?.adapter = adapter
        }
    }

    companion object

}
