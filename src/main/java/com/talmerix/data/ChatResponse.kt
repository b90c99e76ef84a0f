package com.talmerix.data

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so a body missing either still decodes.
 */
@Serializable
private data class ChatResponse(
    val choices: List<Choice>? = null,
    val error: ApiError? = null,
)
