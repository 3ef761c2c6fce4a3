/*
 * Renders a group chat transcript in which each row uses one layout holding three alternative
 * views: a user bubble, an AI bubble with sender name and avatar, and a plain text line for system
 * and sticker messages. bind hides all three and then reveals the one that matches the message
 * type, so recycled rows do not show leftovers. submitList replaces the whole message list at
 * once. Long presses on user and AI rows go to the onMessageLongClick callback, which can be set
 * or changed at any time after construction.
 */
package com.galrafen.ai.ui

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.R
import com.galrafen.ai.data.Character
import com.galrafen.ai.data.GroupChatMessage
import com.galrafen.ai.data.GroupMessageType
import com.galrafen.ai.utils.ImageUtils

class GroupMessageAdapter(
    private val characters: List<Character>
) : RecyclerView.Adapter<GroupMessageAdapter.ViewHolder>() {

    private val messages = mutableListOf<GroupChatMessage>()
    /**
     * Read when the long press happens, not when the row is bound, so a callback set after binding
     * still receives presses. While it is null, a long press is still consumed but nothing else
     * happens.
     */
    var onMessageLongClick: ((GroupChatMessage) -> Unit)? = null

    /**
     * Replaces every message and redraws all rows, so even appending one message rebinds the whole
     * list.
     */
    fun submitList(newMessages: List<GroupChatMessage>) {
        messages.clear()
        messages.addAll(newMessages)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_group_message, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(messages[position])
    }

    override fun getItemCount() = messages.size

    /**
     * Looks up the child views once per inflated row, and bind only writes into them.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutAiMessage: ViewGroup = itemView.findViewById(R.id.layoutAiMessage)
        private val layoutUserMessage: ViewGroup = itemView.findViewById(R.id.layoutUserMessage)
        private val tvSystemMessage: TextView = itemView.findViewById(R.id.tvSystemMessage)

        private val ivAiAvatar: ImageView = itemView.findViewById(R.id.ivAiAvatar)
        private val tvAiName: TextView = itemView.findViewById(R.id.tvAiName)
        private val tvAiMessage: TextView = itemView.findViewById(R.id.tvAiMessage)

        private val tvUserMessage: TextView = itemView.findViewById(R.id.tvUserMessage)

        fun bind(message: GroupChatMessage) {
            // Hide all layouts first
            layoutAiMessage.visibility = View.GONE
            layoutUserMessage.visibility = View.GONE
            tvSystemMessage.visibility = View.GONE

            when (message.type) {
                GroupMessageType.USER -> {
                    layoutUserMessage.visibility = View.VISIBLE
                    tvUserMessage.text = message.content
                    
                    // Set long click listener
                    itemView.setOnLongClickListener {
                        onMessageLongClick?.invoke(message)
                        // Returning true marks the long press as handled, so no further click
                        // handling follows it.
                        true
                    }
                }
                GroupMessageType.AI -> {
                    layoutAiMessage.visibility = View.VISIBLE
                    tvAiName.text = message.senderName
                    tvAiMessage.text = message.content
                    
                    // Load avatar
                    val avatarPath = message.senderAvatar
                    // Resolution order: a null path gives the default drawable, the five named
                    // default keys load bundled asset images, any other default_ key also falls
                    // back, and anything else is passed to ImageUtils.loadAvatarBitmap as a path.
                    // The prefix check must stay after the named keys or it would catch them
                    // first.
                    val bitmap = when {
                        avatarPath == null -> null
                        avatarPath == "default_galrafen" -> {
                            try {
                                // use closes the asset stream after decoding. A missing asset
                                // throws and is turned into null, and decodeStream also returns
                                // null for data it cannot decode.
                                itemView.context.assets.open("avatars/xingzhi.png").use {
                                    BitmapFactory.decodeStream(it)
                                }
                            } catch (e: Exception) {
                                null
                            }
                        }
                        avatarPath == "default_qiulan" -> {
                            try {
                                itemView.context.assets.open("avatars/qiulan.jpg").use {
                                    BitmapFactory.decodeStream(it)
                                }
                            } catch (e: Exception) {
                                null
                            }
                        }
                        avatarPath == "default_zhaoLusi" -> {
                            try {
                                itemView.context.assets.open("avatars/zhaolusi.jpg").use {
                                    BitmapFactory.decodeStream(it)
                                }
                            } catch (e: Exception) {
                                null
                            }
                        }
                        avatarPath == "default_huangJingyu" -> {
                            try {
                                itemView.context.assets.open("avatars/huangjingyu.jpg").use {
                                    BitmapFactory.decodeStream(it)
                                }
                            } catch (e: Exception) {
                                null
                            }
                        }
                        avatarPath == "default_huangXiaoyun" -> {
                            try {
                                itemView.context.assets.open("avatars/huangxiaoyun.jpg").use {
                                    BitmapFactory.decodeStream(it)
                                }
                            } catch (e: Exception) {
                                null
                            }
                        }
                        // For example, default_unknown matches no named key and ends here, so the
                        // row shows ic_default_avatar.
                        avatarPath.startsWith("default_") -> null
                        else -> ImageUtils.loadAvatarBitmap(avatarPath)
                    }
                    
                    // Both branches set an image, so an avatar left from a previous message on a
                    // recycled row is always overwritten.
                    if (bitmap != null) {
                        ivAiAvatar.setImageBitmap(bitmap)
                    } else {
                        ivAiAvatar.setImageResource(R.drawable.ic_default_avatar)
                    }
                    
                    // Set long click listener
                    itemView.setOnLongClickListener {
                        onMessageLongClick?.invoke(message)
                        true
                    }
                }
                // STICKER content is shown as text in the system line, not as an image.
                GroupMessageType.SYSTEM, GroupMessageType.STICKER -> {
                    tvSystemMessage.visibility = View.VISIBLE
                    tvSystemMessage.text = message.content
                    // A recycled row drops the listener of the message it showed before.
                    itemView.setOnLongClickListener(null)
                }
            }
        }
    }
}
