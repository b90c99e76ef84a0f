package com.talmerix.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Offset

// 重置偏移 — 平滑移动回 Offset.Zero
suspend fun glassPlaygroundResetOffset(
    offsetAnimation: Animatable<Offset, androidx.compose.animation.core.AnimationVector2D>,
) {
    // Uses the default spring; stops early if another animateTo or snapTo takes over.
    offsetAnimation.animateTo(
        targetValue = Offset.Zero
    )
}
