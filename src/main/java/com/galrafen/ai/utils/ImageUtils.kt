/*
 * Copies images chosen through content URIs into app-private storage, encodes images as Base64 and
 * loads bitmaps from file paths. Both save methods pick a target under filesDir and hand it to
 * copyToFile, which returns the absolute path or null. Every method catches exceptions, logs them
 * and returns null or an empty string, so callers must check the result and not expect a throw.
 */
package com.galrafen.ai.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.File

object ImageUtils {

    /**
     * 保存聊天图片到 filesDir/images/<characterId>/
     * @return 保存后的文件路径，失败返回null
     */
    fun saveImageToLocal(context: Context, uri: Uri, characterId: String): String? {
        val dir = File(context.filesDir, "images/$characterId")
        // The file name comes from the current milliseconds, so each save normally lands in a new
        // file inside the character's folder.
        return copyToFile(context, uri, File(dir, "img_${System.currentTimeMillis()}.jpg"))
    }

    /**
     * 保存头像为 filesDir/avatars/avatar_<characterId>.jpg，与默认头像同一目录
     */
    fun saveAvatarImage(context: Context, uri: Uri, characterId: String): String? {
        val dir = File(context.filesDir, "avatars")
        // The name is fixed per character, so saving a new avatar overwrites the previous file at
        // the same path.
        return copyToFile(context, uri, File(dir, "avatar_$characterId.jpg"))
    }

    /**
     * Base64 of the image bytes without line breaks; an unreadable uri gives an empty string.
     */
    fun imageToBase64(context: Context, uri: Uri): String {
        return try {
            // When the resolver returns a null stream, the method returns "" at once, without
            // logging.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return ""
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e("ImageUtils", "Failed to encode image", e)
            ""
        }
    }

    fun loadBitmapFromPath(path: String): Bitmap? {
        return try {
            // A missing file gives null without logging. decodeFile itself returns null for data
            // it cannot decode.
            if (File(path).exists()) BitmapFactory.decodeFile(path) else null
        } catch (e: Exception) {
            Log.e("ImageUtils", "Failed to load image: $path", e)
            null
        }
    }

    fun loadAvatarBitmap(path: String): Bitmap? = loadBitmapFromPath(path)

    private fun copyToFile(context: Context, uri: Uri, file: File): String? {
        return try {
            // The mkdirs result is not checked. If the directory cannot be created, the failure
            // shows up when the output stream opens, and the catch below handles it.
            file.parentFile?.mkdirs()
            val input = context.contentResolver.openInputStream(uri) ?: return null
            // use closes both streams, even when the copy throws. outputStream truncates any
            // existing file before writing.
            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            Log.e("ImageUtils", "Failed to save image", e)
            null
        }
    }
}
