package com.talmerix.ui.screens

import androidx.compose.animation.core.Animatable

// 重置旋转 — 平滑回到 0
suspend fun glassPlaygroundResetRotation(
    rotationAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
) {
    // 0f is unrotated; the default spring is interrupted by any later animation.
    rotationAnimation.animateTo(
        targetValue = 0f
    )
}
