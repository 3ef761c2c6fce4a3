/*
 * Shows chat messages in a RecyclerView with two row layouts, one for user messages and one for AI
 * messages, picked by isFromUser. ListAdapter diffs each submitted list with the callback below
 * and rebinds only the rows that changed. onBindViewHolder passes each message to its holder's
 * bind and routes a long press on the row to onMessageLongClick. The holders read app-wide state
 * on every bind: bubble opacity from the settings, the character's avatar from dataManager, and
 * the thinking text from unifiedMemoryManager's conversation records.
 */
package com.galrafen.ai.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.databinding.ItemMessageAiBinding
import com.galrafen.ai.databinding.ItemMessageUserBinding
import com.galrafen.ai.utils.ImageUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessageAdapter : ListAdapter<ChatMessage, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<ChatMessage>() {
    override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
        // Rows are matched by id, so a message whose other fields change keeps its row and is
        // rebound in place rather than removed and reinserted.
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
        // Any difference that ChatMessage's equals detects makes the adapter rebind that row.
        return oldItem == newItem
    }
}) {
    
    companion object {
        /**
         * These codes are returned by getItemViewType and tested in onCreateViewHolder; they only
         * need to differ from each other.
         */
        private const val TYPE_USER = 0
        private const val TYPE_AI = 1

        // The chat theme's bubble opacity, read on each bind, so the refresh in ChatActivity.applyTheme
        // shows a new value.
        private fun bubbleAlpha() = (GalrafenApp.instance.dataManager.getSettings().chatTheme.bubbleOpacity * 255).toInt()
    }
    
    // The owner sets this. While it is null, long presses are still consumed but do nothing.
    var onMessageLongClick: ((ChatMessage) -> Unit)? = null
    
    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        return if (message.isFromUser) TYPE_USER else TYPE_AI
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        
        return if (viewType == TYPE_USER) {
            val binding = ItemMessageUserBinding.inflate(inflater, parent, false)
            UserMessageViewHolder(binding)
        } else {
            val binding = ItemMessageAiBinding.inflate(inflater, parent, false)
            AiMessageViewHolder(binding)
        }
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = getItem(position)
        
        when (holder) {
            is UserMessageViewHolder -> {
                holder.bind(message)
                // Holders are recycled, so the listener is set again on every bind. It captures
                // the message for this position and replaces the previous one. Returning true
                // marks the long press as handled.
                holder.itemView.setOnLongClickListener {
                    onMessageLongClick?.invoke(message)
                    true
                }
            }
            is AiMessageViewHolder -> {
                holder.bind(message)
                holder.itemView.setOnLongClickListener {
                    onMessageLongClick?.invoke(message)
                    true
                }
            }
        }
    }
    
    class UserMessageViewHolder(private val binding: ItemMessageUserBinding) : RecyclerView.ViewHolder(binding.root) {
        
        fun bind(message: ChatMessage) {
            // 检查是否是表情包或图片
            val stickerPath = message.stickerPath
            val imagePath = message.imagePath

            // A sticker takes priority over an image. If a flag is set without its path, the
            // message falls through to the text branch and shows its content.
            if (message.isSticker && stickerPath != null) {
                // 用户发送的表情包
                binding.tvMessage.visibility = View.GONE
                binding.ivImage.visibility = View.GONE
                binding.ivSticker.visibility = View.VISIBLE

                try {
                    val context = binding.root.context
                    // Sticker paths are read relative to the app's assets folder.
                    val inputStream = context.assets.open(stickerPath)
                    val drawable = Drawable.createFromStream(inputStream, null)
                    binding.ivSticker.setImageDrawable(drawable)
                    inputStream.close()
                } catch (e: Exception) {
                    Log.e("ChatActivity", "Failed to load user sticker: ${message.stickerPath}", e)
                    // If the asset cannot be opened or decoded, the sticker view shows the default
                    // avatar drawable instead.
                    binding.ivSticker.setImageResource(R.drawable.ic_default_avatar)
                }
            } else if (message.isImage && imagePath != null) {
                // 用户发送的图片
                binding.tvMessage.visibility = View.GONE
                binding.ivImage.visibility = View.VISIBLE
                binding.ivSticker.visibility = View.GONE
                
                val bitmap = ImageUtils.loadBitmapFromPath(imagePath)
                if (bitmap != null) {
                    binding.ivImage.setImageBitmap(bitmap)
                } else {
                    // A null bitmap from ImageUtils leaves the placeholder drawable in the image
                    // view.
                    binding.ivImage.setImageResource(R.drawable.ic_default_avatar)
                }
            } else {
                // 普通文本
                binding.tvMessage.visibility = View.VISIBLE
                binding.ivImage.visibility = View.GONE
                binding.ivSticker.visibility = View.GONE
                binding.tvMessage.text = message.content
                // mutate() gives this view its own drawable state, so the alpha does not carry
                // over to other views that share the same background resource. For example, an
                // opacity of 0.8 becomes (0.8 * 255).toInt() = 204, because the fraction is
                // truncated.
                binding.tvMessage.background?.mutate()?.alpha = bubbleAlpha()
            }
            
            // HH is the 24-hour clock. The format uses the device's default locale and time zone
            // on a millisecond timestamp, so a message sent at 21:05 local time shows "21:05".
            binding.tvTime.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp))
        }
    }
    
    class AiMessageViewHolder(private val binding: ItemMessageAiBinding) : RecyclerView.ViewHolder(binding.root) {
        
        fun bind(message: ChatMessage) {
            // The avatar is loaded before the content branch, so sticker and text rows both
            // refresh it.
            loadAiAvatar(message.characterId)

            // This branch depends only on isSticker, unlike the user holder, which also requires a
            // non-null path.
            if (message.isSticker) {
                // 表情包消息
                binding.tvMessage.visibility = View.GONE
                binding.ivSticker.visibility = View.VISIBLE
                // The thinking button is only offered on text replies, so it is hidden here in
                // case a recycled row had shown it.
                binding.btnViewThinking.visibility = View.GONE

                try {
                    val context = binding.root.context
                    val inputStream = context.assets.open(message.stickerPath ?: "")
                    val drawable = Drawable.createFromStream(inputStream, null)
                    binding.ivSticker.setImageDrawable(drawable)
                    inputStream.close()
                } catch (e: Exception) {
                    Log.e("ChatActivity", "Failed to load sticker: ${message.stickerPath}", e)
                    binding.ivSticker.setImageResource(R.drawable.ic_default_avatar)
                }
            } else {
                // 普通文本消息
                binding.tvMessage.visibility = View.VISIBLE
                binding.ivSticker.visibility = View.GONE
                binding.tvMessage.text = message.content
                binding.tvMessage.background?.mutate()?.alpha = bubbleAlpha()

                // 检查是否有思考内容
                val unifiedManager = GalrafenApp.instance.unifiedMemoryManager
                // Up to 1000 records for this character are fetched. The match below takes the
                // first record that is not from the user, has identical content, and has a
                // timestamp strictly less than 1000 ms away. For example, a message at 10000
                // matches a record at 10800 (a gap of 800) but not one at 11000 (a gap of 1000).
                val conversations = unifiedManager.getConversations(message.characterId, limit = 1000)
                
                // 尝试根据消息内容和时间戳查找对应的对话记录
                val conversationRecord = conversations.firstOrNull { conversation ->
                    // 匹配消息内容
                    conversation.content == message.content &&
                    // 匹配角色
                    !conversation.isUser &&
                    // 时间戳接近（允许1秒的误差）
                    Math.abs(conversation.timestamp - message.timestamp) < 1000
                }
                
                // 获取对应的思考内容
                val thinking = conversationRecord?.metadata?.get("internalMonologue") as? String

                // The thinking text comes from the record's metadata under "internalMonologue" and
                // is used only if it is a String. A missing record, a missing key, a non-String
                // value or an empty string all hide the button.
                if (!thinking.isNullOrEmpty()) {
                    binding.btnViewThinking.visibility = View.VISIBLE
                    // The click listener is replaced on each bind so it shows this message's
                    // thinking and not a previous row's.
                    binding.btnViewThinking.setOnClickListener {
                        showThinkingDialog(binding.root.context, thinking)
                    }
                } else {
                    binding.btnViewThinking.visibility = View.GONE
                }

                // 设置长按复制
                binding.tvMessage.setOnLongClickListener {
                    // A long press on the text puts message.content on the clipboard as plain
                    // text, shows a toast, and returns true so the press counts as handled.
                    val context = binding.root.context
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("message", message.content)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show()
                    true
                }
            }
            
            binding.tvTime.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp))
        }
        
        /**
         * Resolves the character's avatar string in stages. A missing character or a null avatar
         * gives the placeholder. Known "default_" keys load a bundled image from the avatars asset
         * folder, and any other "default_" key gives the placeholder. Every other value is passed
         * to ImageUtils.loadAvatarBitmap. A null bitmap from any branch also falls back to the
         * placeholder.
         */
        private fun loadAiAvatar(characterId: String) {
            val dataManager = GalrafenApp.instance.dataManager
            val character = dataManager.getCharacter(characterId)

            if (character?.avatar != null) {
                val bitmap = when {
                    // 角色预设头像
                    character.avatar == "default_zhaoLusi" -> {
                        try {
                            // use closes the asset stream even if decoding throws. decodeStream
                            // returns null for data it cannot decode, which leads to the
                            // placeholder below.
                            binding.root.context.assets.open("avatars/zhaolusi.jpg").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载赵露思头像失败", e)
                            null
                        }
                    }
                    character.avatar == "default_huangJingyu" -> {
                        try {
                            binding.root.context.assets.open("avatars/huangjingyu.jpg").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载黄景瑜头像失败", e)
                            null
                        }
                    }
                    character.avatar == "default_galrafen" -> {
                        try {
                            binding.root.context.assets.open("avatars/xingzhi.png").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载星织头像失败", e)
                            null
                        }
                    }
                    character.avatar == "default_qiulan" -> {
                        try {
                            binding.root.context.assets.open("avatars/qiulan.jpg").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载秋岚头像失败", e)
                            null
                        }
                    }
                    character.avatar == "default_huangXiaoyun" -> {
                        try {
                            binding.root.context.assets.open("avatars/huangxiaoyun.jpg").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载黄霄云头像失败", e)
                            null
                        }
                    }
                    // 未知的预设头像
                    character.avatar!!.startsWith("default_") -> null
                    // 用户自定义头像
                    else -> {
                        // Non-preset avatars are passed as stored to ImageUtils, which is the only
                        // place that interprets them.
                        ImageUtils.loadAvatarBitmap(character.avatar!!)
                    }
                }

                // Either the loaded bitmap or the placeholder is set, so a recycled row never
                // keeps the avatar of a previous character.
                if (bitmap != null) {
                    binding.ivAvatar.setImageBitmap(bitmap)
                } else {
                    binding.ivAvatar.setImageResource(R.drawable.ic_default_avatar)
                }
            } else {
                binding.ivAvatar.setImageResource(R.drawable.ic_default_avatar)
            }
        }
        
        /**
         * The dialog shows the thinking text with a close button that has no listener, so tapping
         * it only dismisses the dialog.
         */
        private fun showThinkingDialog(context: Context, thinking: String?) {
            val dialog = AlertDialog.Builder(context)
                .setTitle("💭 TA在想什么")
                .setMessage(thinking)
                .setPositiveButton("关闭", null)
                .create()
            
            // 显示对话框
            dialog.show()
            
            // 启用文本选择功能
            val messageTextView = dialog.findViewById<TextView>(android.R.id.message)
            // findViewById only finds the message view after show() has built the dialog, which is
            // why this runs after show(). The safe call skips text selection if the layout has no
            // view with the standard message id.
            messageTextView?.setTextIsSelectable(true)
        }
    }
}
