package com.talmerix.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

private suspend fun sendPickedFile(
    context: Context,
    uri: Uri,
    onSend: (String?, String?, String?, Long, String?) -> Unit,
    pickingImage: MutableState<Boolean>,
) {
    // Runs on IO. Any exception makes handled false, which triggers the generic fallback message
    // below.
    val handled = withContext(Dispatchers.IO) {
        runCatching {
            // 1) 读取文件名 + 大小（OpenableColumns）
            var displayName = "文件"
            // Stays 0 when the provider reports no size.
            var size = 0L
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIdx >= 0) displayName = cursor.getString(nameIdx) ?: "文件"
                    if (sizeIdx >= 0) size = cursor.getLong(sizeIdx)
                }
            }
            // 2) 按 MIME 分流：图片转 DataURL；其余复制到应用目录
            val mime = context.contentResolver.getType(uri) ?: "*/*"
            if (mime.startsWith("image/")) {
                // A null result gives false, so the fallback message replaces the image.
                val dataUrl = compressUriToDataUrl(context.contentResolver, uri)
                if (dataUrl != null) {
                    onSend("", dataUrl, displayName, size, null)
                    true
                } else {
                    false
                }
            } else {
                // A failed copy still counts as handled. The message goes out with name and size
                // but no path.
                val absolutePath = runCatching {
                    val dir = File(context.filesDir, "attachments").apply { mkdirs() }
                    // Anything outside ASCII letters, digits, '.', '_', '-' and CJK ideographs
                    // becomes '_', e.g. "a b/c.pdf" → "a_b_c.pdf".
                    val safe = displayName.replace(Regex("[^A-Za-z0-9._\\-\\u4e00-\\u9fa5]"), "_")
                    // The millisecond prefix keeps repeated picks of the same name apart.
                    val dest = File(dir, "${System.currentTimeMillis()}_$safe")
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(dest).use { output -> input.copyTo(output) }
                    }
                    dest.absolutePath
                }.getOrNull()
                val sizeStr = formatSize(size)
                if (absolutePath != null) {
                    onSend(
                        "我发了一个文件：$displayName（$sizeStr），请使用 read_file 工具读取内容：$absolutePath",
                        null, displayName, size, absolutePath,
                    )
                } else {
                    onSend("我发了一个文件：$displayName（$sizeStr）", null, displayName, size, null)
                }
                true
            }
        }.getOrDefault(false)
    }
    pickingImage.value = false
    if (!handled) onSend("我发了一个文件（已选择）", null, null, 0L, null)
}
