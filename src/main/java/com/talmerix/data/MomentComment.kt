/*
 * Immutable record of one comment, with its author and creation time, for serialization.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable

@Serializable
data class MomentComment(
    val id: String,
    val authorId: String,
    val authorName: String,
    val content: String,
    val createdAt: Long,
)
