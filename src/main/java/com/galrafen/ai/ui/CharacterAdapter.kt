/*
 * Shows characters as list rows, each with the name, the last message or a placeholder, the clock
 * time of the last message, an unread badge, an online marker and an avatar. The adapter keeps its
 * own list, and submitList replaces that list wholesale and then redraws every row. Each bound row
 * passes its character to one of the three constructor callbacks: a tap on the row goes to
 * onItemClick, and the edit and delete entries of the popup menu go to the other two. Known
 * built-in avatar keys load bundled assets, and other values are read as file paths through
 * ImageUtils.
 */
package com.galrafen.ai.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.R
import com.galrafen.ai.data.Character
import com.galrafen.ai.databinding.ItemCharacterBinding
import com.galrafen.ai.utils.ImageUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 角色列表的 Adapter：点击整行进入聊天，更多按钮弹出编辑/删除菜单。
 */
class CharacterAdapter(
    private val onItemClick: (Character) -> Unit,
    private val onEditClick: (Character) -> Unit,
    private val onDeleteClick: (Character) -> Unit
) : RecyclerView.Adapter<CharacterAdapter.ViewHolder>() {

    /**
     * The adapter owns this list. submitList copies elements into it, so later structural changes
     * to the caller's list do not reach the rows until that list is submitted again.
     */
    private val characters = mutableListOf<Character>()

    fun submitList(newCharacters: List<Character>) {
        characters.clear()
        characters.addAll(newCharacters)
        // No diff is computed, so every visible row is rebound even when only one character
        // changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemCharacterBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(characters[position])
    }

    override fun getItemCount() = characters.size

    inner class ViewHolder(private val binding: ItemCharacterBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(character: Character) {
            val context = binding.root.context
            binding.tvName.text = character.name
            // An empty last message shows the click_to_chat string in its place.
            binding.tvLastMessage.text = character.lastMessage.ifEmpty { context.getString(R.string.click_to_chat) }

            // Only hours and minutes are formatted, so messages from different days with the same
            // clock time look the same. A new formatter is built on every bind.
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            binding.tvTime.text = timeFormat.format(Date(character.lastMessageAt))

            // 未读数：为 0 时隐藏角标
            if (character.unreadCount > 0) {
                binding.tvUnread.text = character.unreadCount.toString()
                binding.tvUnread.visibility = View.VISIBLE
            } else {
                binding.tvUnread.visibility = View.GONE
            }

            binding.onlineIndicator.setBackgroundResource(
                if (character.isOnline) R.drawable.bg_online_indicator else R.drawable.bg_offline_indicator
            )

            // 头像：内置默认头像从 assets 读取，其余路径交给 ImageUtils 加载
            val avatarPath = character.avatar
            // The exact built-in keys are checked before the startsWith branch, so they win. For
            // example, "default_qiulan" loads avatars/qiulan.jpg, while an unlisted key such as
            // "default_other" gives null and the default drawable. A null avatar also gives the
            // default drawable, and any other value is treated as a file path.
            val bitmap: Bitmap? = when {
                avatarPath == null -> null
                avatarPath == "default_galrafen" -> loadAsset("avatars/xingzhi.png")
                avatarPath == "default_qiulan" -> loadAsset("avatars/qiulan.jpg")
                avatarPath == "default_zhaoLusi" -> loadAsset("avatars/zhaolusi.jpg")
                avatarPath == "default_huangJingyu" -> loadAsset("avatars/huangjingyu.jpg")
                avatarPath == "default_huangXiaoyun" -> loadAsset("avatars/huangxiaoyun.jpg")
                avatarPath.startsWith("default_") -> null
                else -> ImageUtils.loadAvatarBitmap(avatarPath)
            }
            // A null bitmap can come from a missing file or an undecodable image. In that case the
            // view is reset to ic_default_avatar. A recycled row would otherwise keep the avatar
            // of the character it showed before.
            if (bitmap != null) {
                binding.ivAvatar.setImageBitmap(bitmap)
            } else {
                binding.ivAvatar.setImageResource(R.drawable.ic_default_avatar)
            }

            // Both listeners are replaced on every bind. This way they capture the character now
            // bound to the row and not one from an earlier binding of the same view.
            binding.root.setOnClickListener {
                onItemClick(character)
            }

            // 更多菜单：编辑 / 删除
            binding.btnMore.setOnClickListener { anchor ->
                val popup = PopupMenu(context, anchor)
                popup.menuInflater.inflate(R.menu.menu_character, popup.menu)
                // Returning true marks edit and delete as handled. Any other menu item returns
                // false.
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.action_edit -> {
                            onEditClick(character)
                            true
                        }
                        R.id.action_delete -> {
                            onDeleteClick(character)
                            true
                        }
                        else -> false
                    }
                }
                popup.show()
            }
        }

        /**
         * The asset is decoded synchronously during bind. Any exception, such as a missing asset,
         * becomes null so bind falls back to the default image. decodeStream can also return null
         * on its own for data it cannot decode.
         */
        private fun loadAsset(path: String): Bitmap? =
            try {
                binding.root.context.assets.open(path).use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) {
                null
            }
    }
}
