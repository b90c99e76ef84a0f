package com.talmerix.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.talmerix.data.ChatMessage
import com.talmerix.ui.screens.CharacterUi
import com.talmerix.ui.screens.ChatMsgUi
import com.talmerix.ui.screens.ConversationPanel
import com.talmerix.ui.screens.Wallpaper

@Composable
private fun AnimatedVisibilityScope.ConversationOverlay(
    backdrop: LayerBackdrop,
    current: CharacterUi,
    appState: MutableState<AppState>,
    showConvs: MutableState<Boolean>,
    navMinimized: MutableState<Boolean>,
) {
    val state = appState.value
    // A character with no conversations gets an empty list, and activeId is then null.
    val conversations = state.conversations[current.id] ?: emptyList()
    // 没有记录的活动会话时，退回到该角色的第一个会话
    val activeId = state.activeConv[current.id] ?: conversations.firstOrNull()?.id
    // These callbacks are rebuilt only when the character changes; they read appState when called,
    // so they never act on stale state.
    val onNewConv = remember(current) {
        { newConversation(current, appState, showConvs, navMinimized) }
    }
    val onSwitchConv = remember(current) {
        { id: String ->
            switchConversation(current, appState, showConvs, navMinimized, id)
        }
    }
    val onRename = remember(current) {
        { id: String, title: String -> renameConversation(current, appState, id, title) }
    }
    val onDelete = remember(current) {
        { id: String -> deleteConversation(current, appState, id) }
    }
    // Not keyed, because showConvs is the same state object on every recomposition.
    val onClose = remember { { showConvs.value = false } }
    ConversationPanel(
        backdrop = backdrop,
        current = current,
        convs = conversations,
        activeId = activeId,
        onNewConv = onNewConv,
        onSwitchConv = onSwitchConv,
        onRename = onRename,
        onDelete = onDelete,
        onClose = onClose,
        modifier = Modifier
            .fillMaxSize(),
    )
}

/** 把当前角色的人设 + 历史（最近 40 条）拼成 messages（用户消息附带图片 data URL）。 */
private fun buildApiMessages(character: CharacterUi, history: List<ChatMsgUi>): List<ChatMessage> {
    // A blank tagline or empty trait list leaves that sentence out of the prompt.
    val sys = buildString {
        append("你是 AI 伴侣「").append(character.name).append("」。")
        if (character.tagline.isNotBlank()) append("人设：").append(character.tagline).append("。")
        if (character.traits.isNotEmpty()) {
            append("性格特质：").append(character.traits.joinToString("、")).append("。")
        }
        append("请始终以这个角色身份自然地和用户聊天，语气符合人设，回复简洁、有温度。")
    }
    // Only the last 40 messages are sent; a shorter history goes in whole. Images are attached
    // only to user messages.
    val recent = history.takeLast(40).map {
        ChatMessage(if (it.fromUser) "user" else "assistant", it.text, imageDataUrl = if (it.fromUser) it.imageDataUrl else null)
    }
    // The system prompt always comes first, ahead of the history.
    return listOf(ChatMessage("system", sys)) + recent
}

/**
 * 壁纸层：渐变底或本地图片 + 三个发光光球 blob。
 */
@Composable
private fun WallpaperLayer(modifier: Modifier, wallpaper: Wallpaper) {
    // The background fills the box; each glow blob sets its own alignment and offset.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        when (wallpaper) {
            is Wallpaper.Gradient -> {
                // The modulo wraps an out-of-range preset index, e.g. index 7 with 5 presets picks
                // preset 2.
                val colors = Wallpaper.presets[wallpaper.index % Wallpaper.presets.size]
                Box(Modifier.fillMaxSize().background(Brush.linearGradient(colors)))
            }
            is Wallpaper.Local -> {
                // Decoding is cached per path, so a file is only read again when the path changes.
                // A missing or undecodable file yields null.
                val bitmap = remember(wallpaper.path) {
                    BitmapFactory.decodeFile(wallpaper.path)?.asImageBitmap()
                }
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // 图片丢失兜底
                    Box(Modifier.fillMaxSize().background(Brush.linearGradient(Wallpaper.presets[0])))
                }
            }
        }
        // 右上 blue
        Box(
            Modifier
                .size(240.dp)
                .align(Alignment.TopEnd)
                .offset(x = 70.dp, y = (-50).dp)
                .background(Brush.radialGradient(listOf(Color(0x663D8BFF), Color.Transparent))),
        )
        // 左下 violet
        Box(
            Modifier
                .size(280.dp)
                .align(Alignment.BottomStart)
                .offset(x = (-90).dp, y = 70.dp)
                .background(Brush.radialGradient(listOf(Color(0x667C6CFF), Color.Transparent))),
        )
        // 右中 orange
        Box(
            Modifier
                .size(180.dp)
                .align(Alignment.CenterEnd)
                .offset(x = 50.dp)
                .background(Brush.radialGradient(listOf(Color(0x33FFA63D), Color.Transparent))),
        )
    }
}
