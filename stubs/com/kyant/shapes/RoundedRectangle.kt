package com.kyant.shapes

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/** Stand-in for io.github.kyant0:shapes (not served): a plain rounded rectangle. */
fun RoundedRectangle(radius: Dp): Shape = RoundedCornerShape(radius)
