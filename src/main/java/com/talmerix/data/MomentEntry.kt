/*
 * Holds one serializable moment post with its author, text, image paths and URLs, comments and
 * creation time.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable

/**
 * List fields with defaults may be missing from decoded input and then become empty lists.
 */
@Serializable
data class MomentEntry(
    val id: String,
    val authorId: String,
    val authorName: String,
    val content: String,
    val imagePaths: List<String> = emptyList(),
    val imageUrls: List<String> = emptyList(),
    val comments: List<MomentComment> = emptyList(),
    val createdAt: Long,
)
