package com.talmerix.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 重置全部 — 偏移、缩放、旋转并行平滑复位
fun CoroutineScope.glassPlaygroundResetAll(
    offsetAnimation: Animatable<Offset, androidx.compose.animation.core.AnimationVector2D>,
    zoomAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    rotationAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
) {
    // Each reset gets its own coroutine so the three springs run in parallel; this function
    // returns without waiting for them.
    launch { glassPlaygroundResetOffset(offsetAnimation) }
    launch { glassPlaygroundResetZoom(zoomAnimation) }
    launch { glassPlaygroundResetRotation(rotationAnimation) }
}
