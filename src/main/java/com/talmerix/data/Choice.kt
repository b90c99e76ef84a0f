/*
 * Decoded choice; both fields default to null, so either may be absent.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable

@Serializable
data class Choice(
    val delta: Delta? = null,
    val message: ChatMessage? = null
)
