/*
 * Feeds a RecyclerView from a list of chat messages, showing each message's username and text in a
 * row inflated from item_message. Binding reads whatever list the adapter holds at that moment.
 * addMessage appends to that list, which is the caller's own list object, and notifies only the
 * new last position. updateData swaps in a different list and redraws everything.
 */
package com.example.chatapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MessagesAdapter(private var messages: MutableList<MessagesActivity.Message>) :
    RecyclerView.Adapter<MessagesAdapter.MessageViewHolder>() {

    /**
     * Looks up both text views once when the row is created, so binding only has to set their
     * text.
     */
    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val usernameTextView: TextView = itemView.findViewById(R.id.usernameTextView)
        val messageTextView: TextView = itemView.findViewById(R.id.messageTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        holder.usernameTextView.text = message.username
        holder.messageTextView.text = message.message
    }

    override fun getItemCount(): Int = messages.size

    fun addMessage(message: MessagesActivity.Message) {
        messages.add(message)
        notifyItemInserted(messages.size - 1)
    }

    fun updateData(newMessages: MutableList<MessagesActivity.Message>) {
        messages = newMessages
        notifyDataSetChanged()
    }
}
