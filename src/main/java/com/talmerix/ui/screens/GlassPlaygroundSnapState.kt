package com.talmerix.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Offset

// Animatable 批量 snapTo：依次设置偏移、缩放、旋转

suspend fun glassPlaygroundSnapState(
    offsetAnimation: Animatable<Offset, androidx.compose.animation.core.AnimationVector2D>,
    targetOffset: Offset,
    zoomAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    targetZoom: Float,
    rotationAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    targetRotation: Float,
) {
    // snapTo cancels any running animation on each Animatable and jumps to the target with no
    // easing, one property after another.
    offsetAnimation.snapTo(targetOffset)
    zoomAnimation.snapTo(targetZoom)
    rotationAnimation.snapTo(targetRotation)
}
