package com.talmerix.ui.screens

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.talmerix.ui.components.AvatarView
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.GlassIconButton
import com.talmerix.ui.components.liquidGlass
import com.talmerix.ui.icons.iconList
import com.talmerix.ui.icons.iconMusic
import com.talmerix.ui.icons.iconPalette
import com.talmerix.ui.icons.iconPlus
import com.talmerix.ui.icons.iconSend
import com.talmerix.ui.icons.iconWarning
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
    val context = LocalContext.current
    @Suppress("DEPRECATION")
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val input = remember { mutableStateOf("") }
    // 长按打开菜单的消息 id；同一时刻只有一个菜单
    val menuFor = remember { mutableStateOf<String?>(null) }
    // 选好待发送的图片（data URL）及其预览，随下一次发送一起发出
    val pendingImage = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<ImageBitmap?>(null) }
    val setPreview = remember { ImagePreviewSet(preview) }
    // 文件选择与处理期间为 true，期间文件按钮不响应
    val pickingFile = remember { mutableStateOf(false) }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val dataUrl = withContext(Dispatchers.IO) { loadImageDataUrl(context, uri) }
            if (dataUrl != null) {
                pendingImage.value = dataUrl
                decodeDataUrl(dataUrl)?.let(setPreview)
            }
        }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) pickingFile.value = false
        else scope.launch { sendPickedFile(context, uri, onSend, pickingFile) }
    }

    // 倒序排列：第 0 项是最新的消息，列表停在底部时新消息自然出现在底部
    val listState = rememberLazyListState()
    val atNewest by remember {
        derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 }
    }
    // 滚离最新消息时导航收成小药丸，回到底部时恢复
    LaunchedEffect(atNewest) { onNavMinimize(!atNewest) }
    // 发出或收到新消息时回到底部（首次布局前无需滚动）
    LaunchedEffect(messages.size) { if (listState.layoutInfo.totalItemsCount > 0) listState.scrollToItem(0) }

    Column(modifier) {
        // ── 顶栏：头像、名字，对话列表与「一起」入口 ──
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .liquidGlass(backdrop, tint = Glass.barTint())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarView(current.avatarPath, current.seed, current.name, 40.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(current.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (current.tagline.isNotBlank()) {
                    Text(
                        current.tagline,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
            GlassIconButton(backdrop, iconList, "对话列表", onShowConvs, size = 40.dp)
            Spacer(Modifier.width(8.dp))
            GlassIconButton(backdrop, iconMusic, "一起听歌", onOpenTogether, size = 40.dp)
        }

        // ── 消息列表 ──
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
        ) {
            if (isStreaming) {
                item(key = "streaming") {
                    Bubble(backdrop, fromUser = false, Modifier) {
                        Text(streamingText.ifEmpty { "…" }, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
            items(messages.asReversed(), key = { it.id }) { msg ->
                Box {
                    Bubble(
                        backdrop,
                        msg.fromUser,
                        Modifier.combinedClickable(onClick = {}, onLongClick = MessageMenuOpen(msg, menuFor)),
                    ) {
                        val textColor = if (msg.fromUser) Color.White else MaterialTheme.colorScheme.onSurface
                        val image = remember(msg.imageDataUrl) { msg.imageDataUrl?.let(::decodeDataUrl) }
                        if (image != null) {
                            Image(
                                image, msg.attachmentName ?: "图片",
                                Modifier.sizeIn(maxWidth = 200.dp, maxHeight = 200.dp).clip(RoundedCornerShape(12.dp)),
                                contentScale = ContentScale.Fit,
                            )
                        } else if (msg.attachmentName != null) {
                            Text(msg.attachmentName, color = textColor, fontWeight = FontWeight.SemiBold)
                            Text("文件 · ${formatSize(msg.attachmentSize)}", color = textColor.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                        }
                        // 附件消息的文字是自动生成的（路径或读出的文件内容），只显示附件本身
                        if (msg.text.isNotBlank() && msg.attachmentName == null) Text(msg.text, color = textColor)
                    }
                    DropdownMenu(expanded = menuFor.value == msg.id, onDismissRequest = { menuFor.value = null }) {
                        DropdownMenuItem(text = { Text("复制") }, onClick = MessageCopy(clipboard, msg, menuFor))
                        DropdownMenuItem(text = { Text("删除") }, onClick = MessageDelete(onDeleteMessage, msg, menuFor))
                        if (!msg.fromUser) {
                            DropdownMenuItem(text = { Text("重新生成") }, onClick = MessageRegenerate(onRegenerate, msg, menuFor))
                        }
                    }
                }
            }
        }

        if (apiNotice != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .liquidGlass(backdrop, shape = { RoundedCornerShape(16.dp) }, tint = Glass.barTint())
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(iconWarning, null, Modifier.size(18.dp), tint = Color(0xFFE8A13D))
                Spacer(Modifier.width(8.dp))
                Text(apiNotice, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
            }
        }

        preview.value?.let { bmp ->
            Image(
                bmp, "待发送图片",
                Modifier.padding(start = 16.dp, top = 4.dp).size(72.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
        }

        // ── 输入栏：图片、文件、输入框、发送 ──
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .liquidGlass(backdrop, tint = Glass.barTint())
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlassIconButton(backdrop, iconPalette, "发送图片", { pickImage.launch("image/*") }, size = 40.dp)
            Spacer(Modifier.width(6.dp))
            GlassIconButton(
                backdrop, iconPlus, "发送文件",
                {
                    if (!pickingFile.value) {
                        pickingFile.value = true
                        pickFile.launch("*/*")
                    }
                },
                Modifier.alpha(if (pickingFile.value) 0.4f else 1f),
                size = 40.dp,
            )
            TextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("和${current.name}说点什么…") },
                maxLines = 4,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            GlassIconButton(
                backdrop, iconSend, "发送",
                {
                    val text = input.value.trim()
                    // 回复生成中不发送，输入保留
                    if (!isStreaming && (text.isNotEmpty() || pendingImage.value != null)) {
                        onSend(text, pendingImage.value, null, 0L, null)
                        input.value = ""
                        pendingImage.value = null
                        preview.value = null
                    }
                },
                size = 40.dp,
                tint = Glass.accent.copy(alpha = 0.55f),
            )
        }
    }
}

/** 一条消息的气泡：用户的靠右、用强调色；AI 的靠左、用玻璃。 */
@Composable
private fun Bubble(backdrop: Backdrop, fromUser: Boolean, modifier: Modifier, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start,
    ) {
        val shape = RoundedCornerShape(18.dp)
        Column(
            modifier
                .sizeIn(maxWidth = 300.dp)
                .then(
                    if (fromUser) Modifier.clip(shape).background(Glass.accent.copy(alpha = 0.85f))
                    else Modifier.liquidGlass(backdrop, shape = { shape }, tint = Glass.barTint())
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) { content() }
    }
}

/** data URL → 可显示的图片；解不出时为 null。 */
private fun decodeDataUrl(dataUrl: String): ImageBitmap? = runCatching {
    val bytes = Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

/** 读入图片，长边缩到 1280 以内，压成 JPEG 的 data URL；读不出图片时为 null。 */
private fun compressUriToDataUrl(resolver: ContentResolver, uri: Uri): String? = runCatching {
    val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val scale = minOf(1f, 1280f / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()

/** 文件大小的可读写法，如 512 B、1.5 KB、2.0 MB。 */
private fun formatSize(bytes: Long): String = when {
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
    pickingFile: MutableState<Boolean>,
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
    pickingFile.value = false
    if (!handled) onSend("我发了一个文件（已选择）", null, null, 0L, null)
}
