package com.talmerix.ui.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Тона для стекла. */
object Glass {
    /**
     * Dark theme gets a much fainter white wash: alpha 0.10 against 0.46 in light.
     */
    @Composable
    fun containerTint(): Color =
        if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.10f)
        else Color.White.copy(alpha = 0.46f)

    /** Заливка таббара. */
    @Composable
    fun barTint(): Color =
        if (isSystemInDarkTheme()) Color(0xFF141927).copy(alpha = 0.55f)
        else Color(0xFFF6F8FE).copy(alpha = 0.55f)

    /**
     * Same accent in both themes; a plain value, readable outside composition.
     */
    val accent = Color(0xFF3D8BFF)
}
