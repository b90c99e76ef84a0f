/*
 * Holds one diary entry as a serializable record; authorId may be missing and then defaults to
 * null.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryEntry(
    val id: String,
    val date: String,
    val content: String,
    val author: String,
    val authorId: String? = null,
    val createdAt: Long
)
