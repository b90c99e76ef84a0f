/*
 * Partial content piece; content defaults to null, so absent text still decodes.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable

@Serializable
data class Delta(
    val content: String? = null
)
