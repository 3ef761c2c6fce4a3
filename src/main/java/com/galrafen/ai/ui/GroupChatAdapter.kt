/*
 * Shows group chats as rows with a name, a member count, the latest message preview and its time,
 * and passes taps and long presses on a row to the two callbacks given at construction. submitList
 * replaces the whole backing list and redraws every row. The RecyclerView then fills rows through
 * onCreateViewHolder, onBindViewHolder and bind.
 */
package com.galrafen.ai.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.data.GroupChat
import com.galrafen.ai.databinding.ItemGroupChatBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GroupChatAdapter(
    private val onItemClick: (GroupChat) -> Unit,
    private val onDeleteClick: (GroupChat) -> Unit
) : RecyclerView.Adapter<GroupChatAdapter.ViewHolder>() {
    
    /**
     * Private copy of the rows that only submitList changes, so later edits to the caller's list
     * do not show here.
     */
    private val groups = mutableListOf<GroupChat>()
    
    fun submitList(newGroups: List<GroupChat>) {
        groups.clear()
        groups.addAll(newGroups)
        notifyDataSetChanged()
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemGroupChatBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(groups[position])
    }
    
    override fun getItemCount() = groups.size
    
    inner class ViewHolder(private val binding: ItemGroupChatBinding) : 
        RecyclerView.ViewHolder(binding.root) {
        
        fun bind(groupChat: GroupChat) {
            binding.tvGroupName.text = groupChat.name
            // Shows one more than memberCount, so a memberCount of 3 reads 4人.
            binding.tvMemberCount.text = "${groupChat.memberCount + 1}人"
            binding.tvLastMessage.text = groupChat.lastMessage.ifEmpty { "暂无消息" }
            
            // lastMessageAt is read as epoch milliseconds and only hour and minute are shown, so a
            // message from another day shows just its clock time.
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            binding.tvTime.text = timeFormat.format(Date(groupChat.lastMessageAt))
            
            // 点击进入群聊
            binding.root.setOnClickListener {
                onItemClick(groupChat)
            }
            
            // 长按删除群聊
            binding.root.setOnLongClickListener {
                onDeleteClick(groupChat)
                true
            }
        }
    }
}
