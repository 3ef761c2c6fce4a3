/*
 * Shows the sticker images bundled under the app's "stickers" assets folder in a four-column grid,
 * with extra buttons for picking an image or taking a photo. onCreate inflates the layout, sizes
 * the window, wires the buttons and the adapter, and then fills the shared stickerList from
 * assets. The adapter reads that same list object, so loading refills it in place and notifies the
 * adapter. Each choice dismisses the dialog before calling its callback, and a sticker is reported
 * as its asset-relative path "stickers/<name>".
 */
package com.galrafen.ai.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.R
import com.galrafen.ai.databinding.DialogStickerPickerBinding
import java.io.IOException

class StickerPickerDialog(
    context: Context,
    private val onStickerSelected: (String) -> Unit,
    private val onImageSelected: () -> Unit,
    private val onTakePhoto: () -> Unit
) : Dialog(context) {
    
    /**
     * Assigned in onCreate; setupViews and loadStickers both assume it is already inflated.
     */
    private lateinit var binding: DialogStickerPickerBinding
    /**
     * The same instance is handed to StickerAdapter, so it must be changed in place and never
     * reassigned, or the grid would stop seeing updates.
     */
    private val stickerList = mutableListOf<String>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = DialogStickerPickerBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        
        // 设置窗口背景透明
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Full screen width with content-based height; this applies to the window after the
        // content view is set.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        
        // loadStickers notifies through binding.rvStickers.adapter, which is non-null only after
        // setupViews has attached it, so this order matters.
        setupViews()
        loadStickers()
    }
    
    private fun setupViews() {
        // 关闭按钮
        binding.btnClose.setOnClickListener {
            Log.d("StickerPickerDialog", "关闭按钮被点击")
            dismiss()
        }
        
        // 选择图片
        binding.btnSelectImage.setOnClickListener {
            Log.d("StickerPickerDialog", "选择图片按钮被点击")
            // Each button dismisses first and then calls its callback, so any UI the callback
            // opens is not stacked under this dialog.
            dismiss()
            onImageSelected()
        }
        
        // 拍照
        binding.btnTakePhoto.setOnClickListener {
            Log.d("StickerPickerDialog", "拍照按钮被点击")
            dismiss()
            onTakePhoto()
        }
        
        // 设置RecyclerView
        binding.rvStickers.layoutManager = GridLayoutManager(context, 4)
        // The lambda receives the full "stickers/<name>" path built by the view holder, not the
        // bare file name.
        binding.rvStickers.adapter = StickerAdapter(stickerList) { stickerPath ->
            Log.d("StickerPickerDialog", "表情包被选中: $stickerPath")
            dismiss()
            onStickerSelected(stickerPath)
        }
    }
    
    /**
     * Keeps only names ending in ".png" or ".jpg", case-sensitively, so "a.PNG" is skipped. A null
     * listing counts as empty. If list throws, the exception happens before clear, so the previous
     * contents stay.
     */
    private fun loadStickers() {
        try {
            val assetManager = context.assets
            val stickerFiles = assetManager.list("stickers") ?: emptyArray()
            
            stickerList.clear()
            stickerList.addAll(stickerFiles.filter { it.endsWith(".png") || it.endsWith(".jpg") })
            
            binding.rvStickers.adapter?.notifyDataSetChanged()
            Log.d("StickerPickerDialog", "加载了 ${stickerList.size} 个表情包")
            
        } catch (e: IOException) {
            Log.e("StickerPickerDialog", "加载表情包失败", e)
        }
    }
    
    /**
     * Holds a reference to the dialog's list, not a copy, so getItemCount follows later refills.
     */
    private class StickerAdapter(
        private val stickers: List<String>,
        private val onStickerClick: (String) -> Unit
    ) : RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sticker, parent, false)
            return StickerViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
            holder.bind(stickers[position], onStickerClick)
        }
        
        override fun getItemCount(): Int = stickers.size
        
        class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivSticker: ImageView = itemView.findViewById(R.id.ivSticker)
            
            /**
             * Decodes the asset on each bind on the calling thread. A load failure is only logged,
             * and the click listeners below are still set.
             */
            fun bind(stickerName: String, onStickerClick: (String) -> Unit) {
                Log.d("StickerViewHolder", "绑定表情包: $stickerName")
                
                try {
                    // 加载表情包图片
                    val inputStream = itemView.context.assets.open("stickers/$stickerName")
                    val drawable = Drawable.createFromStream(inputStream, null)
                    ivSticker.setImageDrawable(drawable)
                    inputStream.close()
                    
                    Log.d("StickerViewHolder", "表情包加载成功: $stickerName")
                    
                } catch (e: Exception) {
                    Log.e("StickerViewHolder", "加载表情包失败: $stickerName", e)
                }
                
                // 点击事件
                itemView.setOnClickListener {
                    val fullPath = "stickers/$stickerName"
                    Log.d("StickerViewHolder", "表情包被点击: $fullPath")
                    onStickerClick(fullPath)
                }
                
                // 为ImageView也设置点击事件
                ivSticker.setOnClickListener {
                    val fullPath = "stickers/$stickerName"
                    Log.d("StickerViewHolder", "表情包ImageView被点击: $fullPath")
                    onStickerClick(fullPath)
                }
            }
        }
    }
}
