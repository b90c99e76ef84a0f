package com.talmerix.data

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; message is null when absent.
 */
@Serializable
private data class ApiError(
    val message: String? = null
)
