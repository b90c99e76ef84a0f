/*
 * Asks the chat API once for a title from the first 60 characters of the first user message, then
 * writes it onto the active conversation of the current character in the shared app state.
 */
package com.talmerix.ui

import androidx.compose.runtime.MutableState
import com.talmerix.data.ApiConfig
import com.talmerix.data.AppState
import com.talmerix.data.ChatApi
import com.talmerix.data.ChatMessage
import com.talmerix.data.Conversation
import com.talmerix.ui.screens.CharacterUi

/** 取首条 user 消息调 LLM，为当前会话起 4~8 字标题。 */
internal suspend fun requestConversationTitle(
    cfg: ApiConfig,
    firstUser: String,
    current: CharacterUi,
    appState: MutableState<AppState>,
    activeConvId: String,
) {
    val titleResult = ChatApi.chatOnce(
        cfg,
        listOf(
            ChatMessage("system", "根据这段对话内容，为会话起一个 4~8 个字的标题，直接输出标题，不要引号、不要多余文字。"),
            ChatMessage("user", "对话内容：${firstUser.take(60)}"),
        ),
        timeoutSec = 30,
    )
    // A failed call or a blank reply leaves the existing title untouched, and no error is
    // reported.
    val title = titleResult.getOrNull()?.trim()
    if (!title.isNullOrBlank()) {
        // Rebuilds the character's conversation list and renames only the entry whose id matches
        // activeConvId; a missing list stays empty.
        appState.value = appState.value.copy(
            conversations = appState.value.conversations + (current.id to
                (appState.value.conversations[current.id] ?: emptyList()).map { c: Conversation ->
                    if (c.id == activeConvId) c.copy(title = title) else c
                })
        )
    }
}
