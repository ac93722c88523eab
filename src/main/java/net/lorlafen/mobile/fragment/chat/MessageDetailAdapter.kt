/*
 * Shows each PageRequest as one TextView row. A row counts as the login user's when its
 * getTotalCount, as a string, equals getUserId. Those rows align to the end with the bare
 * getSortKey text, and others align to the start, prefixed by detail's sender name. setItems swaps
 * in a new list, empty for null, and redraws.
 */
package net.lorlafen.mobile.fragment.chat

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import net.lorlafen.mobile.R
import net.lorlafen.mobile.paging.LoginUserVO
import net.lorlafen.mobile.paging.MessageInfo
import net.lorlafen.mobile.paging.PageRequest

/**
 * Rows of a chat room: the login user's messages on the right, the others' on the left with the sender's name.
 */
class MessageDetailAdapter(
    private val activity: Activity,
    private var messages: ArrayList<PageRequest>,
    private val detail: MessageInfo?,
    private val loginUser: LoginUserVO?
) : BaseAdapter() {
    fun getItems(): List<PageRequest> = messages

    fun setItems(list: ArrayList<PageRequest>?) {
        messages = list ?: ArrayList()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = messages.size

    override fun getItem(position: Int): Any = messages[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Assumes row_message's root view is a TextView, since the cast fails otherwise.
        val view = (convertView ?: activity.layoutInflater.inflate(R.layout.row_message, parent, false)) as TextView
        val item = messages[position]
        // For example, a count of 42 and a user id of "42" match, but a null loginUser matches
        // nothing, so every row goes left.
        val mine = item.getTotalCount().toString() == loginUser?.getUserId()
        view.gravity = if (mine) Gravity.END else Gravity.START
        view.text = if (mine) item.getSortKey() else (detail?.getSenderName() ?: "") + ": " + item.getSortKey()
        return view
    }
}
