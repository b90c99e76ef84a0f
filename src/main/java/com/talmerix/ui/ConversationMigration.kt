/*
 * Moves data from the older per-character message map into the conversation layout, giving each
 * character one default conversation that holds its existing messages and marking that
 * conversation active.
 */
package com.talmerix.ui

import androidx.compose.runtime.MutableState
import com.talmerix.data.AppState
import com.talmerix.data.Conversation

/** 旧数据迁移：把单一对话 messages 包装成默认会话 */
internal fun migrateConversations(appState: MutableState<AppState>) {
    // Runs only when there are no conversations yet and old messages exist, so once conversations
    // are filled, later calls do nothing.
    if (appState.value.conversations.isEmpty() && appState.value.messages.isNotEmpty()) {
        val migrated = appState.value.messages.mapValues { (_, msgs) ->
            val now = System.currentTimeMillis()
            listOf(
                Conversation(
                    id = "conv_default",
                    title = "聊天",
                    messages = msgs,
                    createdAt = now,
                    updatedAt = now,
                )
            )
        }
        appState.value = appState.value.copy(
            conversations = migrated,
            activeConv = migrated.keys.associateWith { "conv_default" },
        )
    }
}
