/*
 * Serializable API connection settings; every field defaults empty, so partial data still decodes.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiConfig(
    val baseUrl: String = "",
    val apiKey: String = "",
    val model: String = ""
)
