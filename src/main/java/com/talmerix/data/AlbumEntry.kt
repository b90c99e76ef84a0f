/*
 * Holds one serializable album record; caption defaults to empty, so decoding tolerates its
 * absence.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable

@Serializable
data class AlbumEntry(
    val id: String,
    val path: String,
    val caption: String = "",
    val createdAt: Long
)
