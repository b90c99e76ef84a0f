package com.talmerix.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talmerix.data.AppState
import com.talmerix.data.ChatApi
import com.talmerix.data.ChatMessage
import com.talmerix.data.MomentComment
import com.talmerix.data.MomentEntry
import com.talmerix.ui.screens.CharacterUi
import com.talmerix.ui.screens.TogetherWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun aiCommentMoment(
    current: CharacterUi,
    appState: MutableState<AppState>,
    commentBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    momentId: String,
) {
    val moment = appStateOf(appState).moments.firstOrNull { it.id == momentId } ?: return
    val ui = current
    val cfg = appStateOf(appState).api
    // Returns before the busy flag is set, so an unconfigured API leaves it unchanged.
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) return
    if (isCommentBusy(commentBusy)) return
    setCommentBusy(commentBusy, true)
    scope.launch {
        val prompt = listOf(
            ChatMessage("system", "你是「${ui.name}」。${ui.tagline} 请以这个角色的身份，评论这条朋友圈（一句话，简短自然，符合人设，直接输出评论内容）。"),
            ChatMessage("user", "朋友圈动态：${moment.authorName} 说：${moment.content}"),
        )
        val result = ChatApi.chatOnce(cfg, prompt, 80)
        // Moments are re-read after the reply arrives, so edits made meanwhile are kept. If the
        // moment was removed, nothing changes. Blank or failed replies add no comment.
        result.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.let { line ->
            val updated = appStateOf(appState).moments.map { m ->
                if (m.id == momentId) m.copy(
                    comments = m.comments + MomentComment("mc${System.currentTimeMillis()}", ui.id, ui.name, line, System.currentTimeMillis())
                ) else m
            }
            setAppState(appState, appStateOf(appState).copy(moments = updated))
        }
        result.exceptionOrNull()
        // Cleared on success and failure alike. While set, other comment requests are dropped, not
        // queued.
        setCommentBusy(commentBusy, false)
    }
}

private fun postMoment(
    appState: MutableState<AppState>,
    current: CharacterUi,
    scope: CoroutineScope,
    commentBusy: MutableState<Boolean>,
    content: String,
    imagePath: String?,
) {
    // Two posts in the same millisecond get the same id.
    val id = "m${System.currentTimeMillis()}"
    val moment = MomentEntry(
        id = id,
        authorId = "user",
        authorName = "我",
        content = content,
        imagePaths = listOfNotNull(imagePath),
        createdAt = System.currentTimeMillis(),
    )
    // Stored first because aiCommentMoment looks the moment up by id and returns if it is absent.
    setAppState(appState, appStateOf(appState).copy(moments = appStateOf(appState).moments + moment))
    aiCommentMoment(current, appState, commentBusy, scope, id)
}

/** 为当前角色全屏显示 TogetherWebView，关闭时隐藏该面板。 */
@Composable
private fun AnimatedVisibilityScope.TogetherPanel(
    current: CharacterUi,
    showTogether: MutableState<Boolean>,
    appState: MutableState<AppState>,
) {
    // The config lambda reads appState on every call, so the view sees the current API settings.
    TogetherWebView(
        current.name,
        remember { { appStateOf(appState).api } },
        remember(showTogether) { { setShowTogether(showTogether, false) } },
        Modifier.fillMaxSize(),
    )
}
