package com.talmerix.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.liquidGlass
import kotlin.math.abs

/**
 * A glass slider over [valueRange]: tap or drag along the track. A new value is reported only when
 * it differs from the current one by at least [visibilityThreshold].
 */
@Composable
fun LiquidSlider(
    value: () -> Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    visibilityThreshold: Float,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
) {
    val current = value()
    val span = valueRange.endInclusive - valueRange.start
    val fraction = if (span > 0f) ((current - valueRange.start) / span).coerceIn(0f, 1f) else 0f
    val report = rememberUpdatedState { v: Float ->
        val target = v.coerceIn(valueRange.start, valueRange.endInclusive)
        if (abs(target - value()) >= visibilityThreshold) onValueChange(target)
    }
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(32.dp)
            .semantics {
                progressBarRangeInfo = ProgressBarRangeInfo(current, valueRange)
                setProgress { v -> report.value(v); true }
            }
            .pointerInput(valueRange) {
                detectTapGestures { o -> report.value(valueRange.start + span * (o.x / size.width)) }
            }
            .pointerInput(valueRange) {
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    report.value(valueRange.start + span * (change.position.x / size.width).coerceIn(0f, 1f))
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(Color.Gray.copy(alpha = 0.35f)))
        Box(Modifier.width(maxWidth * fraction).height(6.dp).clip(CircleShape).background(Glass.accent))
        Box(
            Modifier
                .offset(x = (maxWidth - 28.dp) * fraction)
                .size(28.dp)
                .liquidGlass(backdrop, shape = { CircleShape }, tint = Color.White.copy(alpha = 0.85f)),
        )
    }
}
