/*
 * Lists MessageInfo channels one row each, reusing convertView and filling its rowText with the
 * room name and sender name; setMessages replaces the list and redraws.
 */
package net.lorlafen.mobile.fragment.chat

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import net.lorlafen.mobile.R
import net.lorlafen.mobile.paging.MessageInfo

/**
 * Rows of the message channel list: the channel name and the other member.
 */
class MessageListAdapter(private val activity: Activity, private var items: List<MessageInfo>) : BaseAdapter() {
    fun setMessages(items: List<MessageInfo>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.row_message, parent, false)
        val item = items[position]
        // For example, room "General" with sender "admin" reads "General · admin".
        view.findViewById<TextView>(R.id.rowText).text = item.getRoomName() + " · " + item.getSenderName()
        return view
    }
}
