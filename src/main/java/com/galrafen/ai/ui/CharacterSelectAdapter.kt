/*
 * Shows a fixed list of characters as checkable rows, loading each avatar from bundled assets for
 * known built-in keys and through ImageUtils for other paths. Selection lives only in the
 * adapter's private id set, which starts empty; bind reads it to restore checkbox state whenever a
 * row is recycled. A row tap proposes the toggled state to onSelectionChanged, and the set and
 * checkbox change only when that callback returns true, so the caller can refuse a change.
 */
package com.galrafen.ai.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.R
import com.galrafen.ai.data.Character
import com.galrafen.ai.utils.ImageUtils

/**
 * 角色选择列表的 Adapter。
 *
 * 点击整行切换勾选，是否生效由 onSelectionChanged 回调的返回值决定。
 */
class CharacterSelectAdapter(
    private val characters: List<Character>,
    private val onSelectionChanged: (Character, Boolean) -> Boolean
) : RecyclerView.Adapter<CharacterSelectAdapter.ViewHolder>() {

    /**
     * The only record of selection; being a set, a character id is either in or out, and adding it
     * twice has no extra effect.
     */
    private val selectedIds = mutableSetOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_character_select, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val character = characters[position]
        holder.bind(character)
    }

    override fun getItemCount() = characters.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkbox = itemView.findViewById<CheckBox>(R.id.checkbox)
        private val ivAvatar = itemView.findViewById<ImageView>(R.id.ivAvatar)
        private val tvName = itemView.findViewById<TextView>(R.id.tvName)

        fun bind(character: Character) {
            tvName.text = character.name
            // State comes from selectedIds, not the view, because a recycled holder would
            // otherwise keep the previous row's check mark.
            checkbox.isChecked = selectedIds.contains(character.id)

            // 头像：内置默认头像从 assets 读取，其余路径交给 ImageUtils 加载
            val avatarPath = character.avatar
            if (avatarPath != null) {
                val bitmap: Bitmap? = when {
                    // Each built-in key maps to one asset file; if opening or decoding fails the
                    // result is null, which falls through to the placeholder below.
                    avatarPath == "default_galrafen" ->
                        try { itemView.context.assets.open("avatars/xingzhi.png")
                            .use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                    avatarPath == "default_qiulan" ->
                        try { itemView.context.assets.open("avatars/qiulan.jpg")
                            .use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                    avatarPath == "default_zhaoLusi" ->
                        try { itemView.context.assets.open("avatars/zhaolusi.jpg")
                            .use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                    avatarPath == "default_huangJingyu" ->
                        try { itemView.context.assets.open("avatars/huangjingyu.jpg")
                            .use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                    avatarPath == "default_huangXiaoyun" ->
                        try { itemView.context.assets.open("avatars/huangxiaoyun.jpg")
                            .use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                    // Any other "default_" key has no asset here, so it gets the placeholder
                    // without reaching ImageUtils.
                    avatarPath.startsWith("default_") -> null
                    else -> ImageUtils.loadAvatarBitmap(avatarPath)
                }
                // Every null source (unknown default key, failed decode, or ImageUtils giving
                // null) sets the placeholder, so a holder never keeps an earlier row's bitmap.
                if (bitmap != null) {
                    ivAvatar.setImageBitmap(bitmap)
                } else {
                    ivAvatar.setImageResource(R.drawable.ic_default_avatar)
                }
            } else {
                ivAvatar.setImageResource(R.drawable.ic_default_avatar)
            }

            // 点击事件：整行点击切换勾选，回调返回 true 时才生效
            itemView.setOnClickListener {
                // State is re-read from selectedIds at click time rather than captured at bind, so
                // repeated taps alternate correctly without a rebind.
                val isCurrentlySelected = selectedIds.contains(character.id)
                val newState = !isCurrentlySelected
                // A false result leaves everything unchanged: a tap on an unchecked row calls
                // onSelectionChanged(character, true), and if that returns false the id stays out
                // of the set and the box stays unchecked.
                if (onSelectionChanged(character, newState)) {
                    if (newState) selectedIds.add(character.id) else selectedIds.remove(character.id)
                    checkbox.isChecked = newState
                }
            }
        }
    }
}
