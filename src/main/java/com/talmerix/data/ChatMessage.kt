/*
 * Serializable chat message with role, content and optional image data.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String,
    val content: String,
    val imageDataUrl: String? = null,
)
