/*
 * Serializable record of one conversation; messages default to empty, so an absent list still
 * decodes.
 */
package com.talmerix.data

import com.talmerix.ui.screens.ChatMsgUi
import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: String,
    val title: String,
    val messages: List<ChatMsgUi> = emptyList(),
    val createdAt: Long,
    val updatedAt: Long
)
