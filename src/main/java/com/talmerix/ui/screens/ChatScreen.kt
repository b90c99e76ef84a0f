package com.talmerix.ui.screens

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.kyant.backdrop.Backdrop
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ChatScreen(
    backdrop: Backdrop,
    current: CharacterUi,
    messages: List<ChatMsgUi>,
    isStreaming: Boolean,
    streamingText: String,
    apiNotice: String?,
    onSend: (String, String?, String?, Long, String?) -> Unit,
    onDeleteMessage: (String) -> Unit,
    onRegenerate: (String) -> Unit,
    onOpenTogether: () -> Unit,
    onNavMinimize: (Boolean) -> Unit,
    onShowConvs: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) { Text(current.name) }
}

/** 读入图片，长边缩到 1280 以内，压成 JPEG 的 data URL；读不出图片时为 null。 */
internal fun compressUriToDataUrl(resolver: ContentResolver, uri: Uri): String? = runCatching {
    val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val scale = minOf(1f, 1280f / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()

/** 文件大小的可读写法，如 512 B、1.5 KB、2.0 MB。 */
internal fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}

/**
 * Holding a single id means opening this menu closes any other.
 */
private class MessageMenuOpen(
    private val msg: ChatMsgUi,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = msg.id
    }
}

private class MessageCopy(
    private val clipboard: ClipboardManager,
    private val msg: ChatMsgUi,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(msg.text))
        // Clearing the id closes the menu once the plain text is on the clipboard.
        menuFor.value = null
    }
}

private class MessageDelete(
    private val onDeleteMessage: (String) -> Unit,
    private val msg: ChatMsgUi,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes first, so it is gone even if the callback throws.
        menuFor.value = null
        onDeleteMessage(msg.id)
    }
}

private class MessageRegenerate(
    private val onRegenerate: (String) -> Unit,
    private val msg: ChatMsgUi,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Same order as delete: the menu closes, then the id is handed over.
        menuFor.value = null
        onRegenerate(msg.id)
    }
}

private class ImagePreviewSet(
    private val preview: MutableState<ImageBitmap?>,
) : (ImageBitmap) -> Unit {
    /**
     * Replaces any earlier preview; nothing here resets it to null.
     */
    override fun invoke(bitmap: ImageBitmap) {
        preview.value = bitmap
    }
}

/**
 * Nullable like compressUriToDataUrl, so callers must handle a null result.
 */
private fun loadImageDataUrl(context: Context, uri: Uri): String? =
    compressUriToDataUrl(context.contentResolver, uri)

private suspend fun sendPickedFile(
    context: Context,
    uri: Uri,
    onSend: (String, String?, String?, Long, String?) -> Unit,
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
