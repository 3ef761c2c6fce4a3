/*
 * Helpers for chat theme backgrounds and text colors. A custom background chosen by URI is
 * decoded, shrunk to fit 1080x1920, and stored as one JPEG under a fixed name in the app's files
 * directory. Each save therefore overwrites the last one, and the load and delete functions use
 * that same file. getTextColor picks a color from the theme's mode. In AUTO mode it uses a fixed
 * brightness for presets, or samples the stored image for CUSTOM, then getAutoTextColor maps the
 * brightness to black or white. The remaining functions map theme types to drawables and display
 * names.
 */
package com.galrafen.ai.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.core.graphics.ColorUtils
import com.galrafen.ai.R
import com.galrafen.ai.data.ChatTheme
import com.galrafen.ai.data.TextColorMode
import com.galrafen.ai.data.ThemeType
import java.io.File
import java.io.FileOutputStream

object ThemeManager {
    
    /**
     * Shared by the save, load and delete functions, so only one custom background exists at a
     * time.
     */
    private const val CUSTOM_BG_FILENAME = "custom_chat_background.jpg"
    
    /**
     * 保存自定义背景图
     * @return 保存后的文件路径，失败返回null
     */
    fun saveCustomBackground(context: Context, uri: Uri): String? {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri) ?: return null
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            
            // 压缩图片
            val compressedBitmap = compressBackground(bitmap)
            
            // 保存到内部存储
            val file = File(context.filesDir, CUSTOM_BG_FILENAME)
            val outputStream = FileOutputStream(file)
            // Always re-encodes as JPEG at quality 85, whatever the source format was, so any
            // transparency is lost.
            compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
            outputStream.close()
            
            file.absolutePath
        } catch (e: Exception) {
            Log.e("ThemeManager", "Failed to save custom background", e)
            null
        }
    }
    
    /**
     * 压缩背景图
     */
    private fun compressBackground(bitmap: Bitmap): Bitmap {
        val maxWidth = 1080
        val maxHeight = 1920
        
        val width = bitmap.width
        val height = bitmap.height
        
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap
        }
        
        val ratio = minOf(
            maxWidth.toFloat() / width,
            maxHeight.toFloat() / height
        )
        
        // toInt truncates, so a result can be one pixel under the exact scaled size.
        val newWidth = (width * ratio).toInt()
        val newHeight = (height * ratio).toInt()
        
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
    
    /**
     * 获取自定义背景图Bitmap
     */
    fun getCustomBackground(context: Context): Bitmap? {
        return try {
            val file = File(context.filesDir, CUSTOM_BG_FILENAME)
            if (file.exists()) {
                BitmapFactory.decodeFile(file.absolutePath)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("ThemeManager", "Failed to load custom background", e)
            null
        }
    }
    
    /**
     * 删除自定义背景图
     */
    fun deleteCustomBackground(context: Context): Boolean {
        return try {
            val file = File(context.filesDir, CUSTOM_BG_FILENAME)
            file.delete()
        } catch (e: Exception) {
            Log.e("ThemeManager", "Failed to delete custom background", e)
            false
        }
    }
    
    /**
     * 获取预设主题的背景资源ID
     */
    fun getPresetBackgroundResource(themeType: ThemeType): Int? {
        return when (themeType) {
            ThemeType.STARRY_NIGHT -> R.drawable.bg_theme_starry_night
            ThemeType.SAKURA -> R.drawable.bg_theme_sakura
            ThemeType.OCEAN -> R.drawable.bg_theme_ocean
            ThemeType.SUNSET -> R.drawable.bg_theme_sunset
            ThemeType.DEFAULT, ThemeType.CUSTOM -> null
        }
    }
    
    /**
     * 计算图片亮度
     * @return 0.0-1.0，数字越大越亮
     */
    fun calculateBrightness(bitmap: Bitmap): Float {
        val width = bitmap.width
        val height = bitmap.height
        val sampleSize = 10 // 采样步长，提高性能
        
        var totalBrightness = 0.0
        var sampleCount = 0
        
        for (x in 0 until width step sampleSize) {
            for (y in 0 until height step sampleSize) {
                val pixel = bitmap.getPixel(x, y)
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                
                // 使用加权亮度公式
                val brightness = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
                totalBrightness += brightness
                sampleCount++
            }
        }
        
        return (totalBrightness / sampleCount).toFloat()
    }
    
    /**
     * 根据背景亮度自动选择文字颜色
     * @return 黑色或白色
     */
    fun getAutoTextColor(brightness: Float): Int {
        return if (brightness > 0.5f) {
            // 背景较亮，使用黑色文字
            Color.BLACK
        } else {
            // 背景较暗，使用白色文字
            Color.WHITE
        }
    }
    
    /**
     * 获取主题文字颜色
     */
    fun getTextColor(context: Context, theme: ChatTheme): Int {
        return when (theme.textColorMode) {
            TextColorMode.AUTO -> {
                // 自动模式：根据背景亮度或主题类型决定
                val brightness = when (theme.themeType) {
                    ThemeType.STARRY_NIGHT -> 0.2f // 暗背景
                    ThemeType.SAKURA -> 0.7f // 亮背景
                    ThemeType.OCEAN -> 0.4f // 中暗
                    ThemeType.SUNSET -> 0.5f // 中性
                    ThemeType.DEFAULT -> 0.3f // 默认使用白色
                    ThemeType.CUSTOM -> {
                        // 自定义背景需要计算亮度
                        val bitmap = getCustomBackground(context)
                        bitmap?.let { calculateBrightness(it) } ?: 0.5f
                    }
                }
                getAutoTextColor(brightness)
            }
            TextColorMode.LIGHT -> Color.WHITE
            TextColorMode.DARK -> Color.BLACK
            TextColorMode.CUSTOM -> theme.customTextColor
        }
    }
    
    /**
     * 应用透明度到颜色
     */
    fun applyOpacity(color: Int, opacity: Float): Int {
        val alpha = (255 * opacity).toInt().coerceIn(0, 255)
        return ColorUtils.setAlphaComponent(color, alpha)
    }
    
    /**
     * 获取主题名称
     */
    fun getThemeName(themeType: ThemeType): String {
        return when (themeType) {
            ThemeType.DEFAULT -> "默认渐变"
            ThemeType.STARRY_NIGHT -> "星空"
            ThemeType.SAKURA -> "樱花"
            ThemeType.OCEAN -> "海洋"
            ThemeType.SUNSET -> "日落"
            ThemeType.CUSTOM -> "自定义"
        }
    }
}
