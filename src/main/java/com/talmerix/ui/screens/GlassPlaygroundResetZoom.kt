package com.talmerix.ui.screens

import androidx.compose.animation.core.Animatable

// 重置缩放 — 平滑回到 1.0
suspend fun glassPlaygroundResetZoom(
    zoomAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
) {
    // 1.0f is unscaled; the default spring is interrupted by any later animation.
    zoomAnimation.animateTo(
        targetValue = 1.0f
    )
}
