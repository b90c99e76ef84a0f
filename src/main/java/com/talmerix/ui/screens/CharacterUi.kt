/*
 * A serializable record of one character's display data, which the character list page reads as
 * JSON.
 */
package com.talmerix.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class CharacterUi(
    val id: String,
    val name: String,
    val seed: Int,
    val avatarPath: String?,
    val tagline: String,
    val traits: List<String>,
) {
    companion object {
        /**
         * A blank character with empty strings, a zero seed, no avatar and no traits.
         */
        fun new(): CharacterUi = CharacterUi(id = "", name = "", seed = 0, avatarPath = null, tagline = "", traits = emptyList())
    }
}
