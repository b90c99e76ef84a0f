package com.kyant.backdrop.highlight

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Stand-in for com.kyant.backdrop.highlight.Highlight: the rim drawn around a glass surface. */
class Highlight(val width: Dp, val color: Color) {
    companion object {
        val Default = Highlight(1.dp, Color.White.copy(alpha = 0.45f))
        val Plain = Highlight(0.5.dp, Color.White.copy(alpha = 0.3f))
    }
}
