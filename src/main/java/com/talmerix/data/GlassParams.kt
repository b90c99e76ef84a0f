/*
 * Serializable bundle of four glass-effect settings, each defaulting to zero when absent from
 * decoded input.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable

@Serializable
data class GlassParams(
    val blurRadiusDp: Float = 0f,
    val refractionHeightFrac: Float = 0f,
    val refractionAmountFrac: Float = 0f,
    val chromaticAberration: Float = 0f
)
