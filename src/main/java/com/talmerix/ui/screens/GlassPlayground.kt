/*
 * Full-screen overlay that previews and tunes the liquid-glass look, drawn over a 62% black scrim
 * inside a scrolling column. The 256 dp preview square draws the shared backdrop with effects read
 * from the latest params. Its position, scale and rotation live in three Animatables. Transform
 * gestures snap those Animatables, and the Reset button animates them back in parallel on the
 * composition scope. Below it, a glass panel exports its own layer backdrop, which every slider
 * draws through. Global sliders send a copied GlassParams out through onParamsChange, while the
 * corner fraction and the transform stay local to this screen.
 */
package com.talmerix.ui.screens

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.shapes.RoundedRectangle
import com.talmerix.data.GlassParams
import com.talmerix.glass.LiquidButton
import com.talmerix.glass.LiquidSlider
import com.talmerix.ui.components.GlassIconButton
import com.talmerix.ui.icons.iconClose
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 液态玻璃调参面板：
 * - 上方为可拖动 / 缩放 / 旋转的玻璃预览块
 * - 下方玻璃底板内为圆角预览滑块与全局参数滑块
 * - 底部 LiquidButton 用于收起/展开面板与重置
 */
@Composable
fun GlassPlayground(
    backdrop: Backdrop,
    params: GlassParams,
    onParamsChange: (GlassParams) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scope tied to this composition; gesture snaps and reset animations are launched here, so
    // they are cancelled when the playground leaves composition.
    val scope = rememberCoroutineScope()
    // Build.VERSION_CODES.S is API 31; this flag both shows the warning row and disables every
    // slider row below it.
    val isAndroid12 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // Preview transform state, read only by the preview's layerBlock and gesture handler; the
    // offset is in pixels, because it feeds translationX/Y directly.
    val offsetAnimation = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // Scale 1 is the identity and also the target that glassPlaygroundResetZoom animates back to;
    // rotation is in degrees, starting and resetting at 0.
    val scaleAnimation = remember { Animatable(1f) }
    val rotationZAnimation = remember { Animatable(0f) }

    // 折叠 / 展开底部控制面板
    var isSheetOpen by remember { mutableStateOf(true) }
    // 预览块圆角比例（仅预览，不写入 GlassParams）；0=直角→1=圆形
    var deviceCornerFrac by remember { mutableFloatStateOf(0.5f) }
    // 让被 remember 的闭包读到最新的 params
    val currentParams by rememberUpdatedState(params)

    // The scrim fills the whole screen; TopStart alignment lets the scrolling Column lay itself
    // out from the top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.62f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // 外层 Column 承载标题 / 警告 / 预览块 / 滑块与底部按钮
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 标题行
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Title text stays at its natural width; the weighted Spacer after it takes the
                // remaining width.
                Text(
                    text = "液态玻璃游乐场",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // A weight of 1 absorbs all leftover row width, pinning the close button to the
                // end edge.
                Spacer(Modifier.weight(1f))
                // The close button samples the same backdrop as the preview, so on API below 31 it
                // shows the same transparent fallback the warning describes.
                GlassIconButton(
                    backdrop = backdrop,
                    icon = iconClose,
                    contentDescription = "关闭",
                    onClick = onClose,
                    size = 40.dp,
                )
            }

            // 低于 Android 12 时提示玻璃效果不可用
            if (!isAndroid12) {
                // Only composed when isAndroid12 is false, so on supported devices the 20 dp
                // spacer below follows the title directly.
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFF3E0), RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon and the message share one row; the message wraps within the space
                    // left after the icon and the 8 dp gap.
                    Text("⚠", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "当前设备低于 Android 12：液态玻璃不可用（显示为透明），下方调参不会生效。升级系统或换设备后即可体验。",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF8A5A00),
                    )
                }
            }

            // Gap between the header block and the preview area.
            Spacer(Modifier.height(20.dp))

            // === 玻璃预览块：可拖动、缩放、旋转 ===
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // 预览块尺寸（256×256）
                val deviceW = 256.dp

                // Modifier order matters: drawBackdrop and pointerInput come before size(deviceW),
                // so both act on the fixed 256 dp square. The corner radius is deviceW / 2 ×
                // fraction: 0.5 gives 64 dp, and 1.0 gives 128 dp, which is half the side, so the
                // square becomes a circle. Effect sizes scale with minDimension. For example, at
                // 768 px with refractionHeightFrac 0.4, the refraction height is 768 × 0.4 × 0.5 =
                // 153.6 px. Chromatic aberration is only switched on when its value is above zero.
                Box(
                    modifier = Modifier
                        .drawBackdrop(
                            backdrop = backdrop,
                            // 圆角随 deviceCornerFrac 实时变化
                            shape = { RoundedRectangle(deviceW / 2f * deviceCornerFrac) },
                            effects = {
                                val radius = size.minDimension
                                vibrancy()
                                // 通过 currentParams 读取最新的全局参数；blur 半径以 dp 换算为 px
                                blur(currentParams.blurRadiusDp.dp.toPx())
                                lens(
                                    refractionHeight = radius * currentParams.refractionHeightFrac * 0.5f,
                                    refractionAmount = radius * currentParams.refractionAmountFrac,
                                    depthEffect = true,
                                    chromaticAberration = currentParams.chromaticAberration > 0f,
                                )
                            },
                            highlight = { Highlight.Plain },
                            layerBlock = {
                                val offset = offsetAnimation.value
                                val scale = scaleAnimation.value
                                val rotation = rotationZAnimation.value
                                translationX = offset.x
                                translationY = offset.y
                                scaleX = scale
                                scaleY = scale
                                rotationZ = rotation
                            },
                        )
                        .pointerInput(scope) {
                            // Pan arrives in screen space, so it is rotated by the new rotation
                            // and multiplied by the new scale before being added to the offset.
                            // Example: at 90°, a pan of (10, 0) rotates to (0, 10); at scale 2
                            // this adds (0, 20) to the offset.
                            detectTransformGestures { centroid, pan, zoom, rotationZ ->
                                val currentOffset = offsetAnimation.value
                                // Current values are read fresh on every gesture event, so each
                                // event builds on the last snapped state rather than on the
                                // gesture's start.
                                val currentScale = scaleAnimation.value
                                val currentRotationZ = rotationZAnimation.value
                                // Zoom is a per-event factor, so successive events multiply: two
                                // events of 1.1 take scale 1 to 1.21.
                                val targetScale = currentScale * zoom
                                // Rotation deltas add up in degrees with no wrapping, so the value
                                // can grow past 360.
                                val targetRotationZ = currentRotationZ + rotationZ
                                // Uses the target rotation rather than the current one, so the pan
                                // matches the orientation the layer is about to be drawn in.
                                val rotatedPan = pan.rotateBy(targetRotationZ)
                                // The offset is in layer translation pixels, so the scaled pan
                                // makes the square track the finger at the current zoom.
                                val targetOffset = currentOffset + rotatedPan * targetScale
                                // The gesture callback is not a suspend function, so each event
                                // launches its snap. snapTo cancels any running reset animation on
                                // the same Animatable, so grabbing the square mid-reset takes over
                                // at once.
                                scope.launch {
                                    // All three targets are passed together, so one coroutine
                                    // applies the whole transform for this event.
                                    glassPlaygroundSnapState(offsetAnimation, targetOffset, scaleAnimation, targetScale, rotationZAnimation, targetRotationZ)
                                }
                            }
                        }
                        .size(deviceW)
                        .align(Alignment.TopCenter),
                )
            }

            // Gap between the preview and the control panel.
            Spacer(Modifier.height(24.dp))

            // === 控制面板（玻璃底板，导出 panelBackdrop 供滑块使用） ===
            val panelBackdrop = rememberLayerBackdrop()
            // The panel's effects are fixed values and do not follow GlassParams. exportedBackdrop
            // publishes this panel's rendered layer as panelBackdrop, which the sliders draw
            // through, so panelBackdrop must be created before this Column. onDrawSurface adds a
            // 50% white wash over the glass.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBackdrop(
                        backdrop = backdrop,
                        shape = { RoundedRectangle(32.dp) },
                        effects = {
                            vibrancy()
                            // blur 半径以 dp 换算为 px
                            blur(4.dp.toPx())
                            lens(refractionHeight = 16.dp.toPx(), refractionAmount = 32.dp.toPx())
                        },
                        highlight = { Highlight.Plain },
                        exportedBackdrop = panelBackdrop,
                        // 白色半透明覆盖层
                        onDrawSurface = { drawRect(Color.White.copy(alpha = 0.5f)) },
                    )
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // When collapsed, the sliders leave composition entirely; their values survive
                // because they live in deviceCornerFrac and params, not in the rows.
                if (isSheetOpen) {
                    // 第一个滑块只影响上方预览块圆角，不持久化；其余为“全局”滑块，改完立刻应用到 App 所有玻璃
                    SliderRow(
                        backdrop = panelBackdrop,
                        label = "圆角（仅预览）",
                        value = { deviceCornerFrac },
                        onValueChange = { deviceCornerFrac = it },
                        range = 0f..1f,
                        threshold = 0.001f,
                        enabled = isAndroid12,
                    )
                    // Each global slider copies currentParams and changes one field, so fields set
                    // a moment earlier by other sliders are kept; the range 0..32 is in dp and is
                    // converted to px inside the preview's effects.
                    SliderRow(
                        backdrop = panelBackdrop,
                        label = "模糊半径（全局）",
                        value = { currentParams.blurRadiusDp },
                        onValueChange = { v -> onParamsChange(currentParams.copy(blurRadiusDp = v)) },
                        range = 0f..32f,
                        threshold = 0.01f,
                        enabled = isAndroid12,
                    )
                    // The fraction is multiplied by minDimension and then by 0.5, so a value of 1
                    // gives a refraction height of half the square's side.
                    SliderRow(
                        backdrop = panelBackdrop,
                        label = "折射高度（全局）",
                        value = { currentParams.refractionHeightFrac },
                        onValueChange = { v -> onParamsChange(currentParams.copy(refractionHeightFrac = v)) },
                        range = 0f..1f,
                        threshold = 0.001f,
                        enabled = isAndroid12,
                    )
                    // The fraction is multiplied by minDimension only, so a value of 1 gives a
                    // refraction amount equal to the square's full side.
                    SliderRow(
                        backdrop = panelBackdrop,
                        label = "折射强度（全局）",
                        value = { currentParams.refractionAmountFrac },
                        onValueChange = { v -> onParamsChange(currentParams.copy(refractionAmountFrac = v)) },
                        range = 0f..1f,
                        threshold = 0.001f,
                        enabled = isAndroid12,
                    )
                    // The value spans 0..1, but the preview passes only chromaticAberration > 0f,
                    // so 0.01 and 1.0 look the same in the preview.
                    SliderRow(
                        backdrop = panelBackdrop,
                        label = "色散（全局）",
                        value = { currentParams.chromaticAberration },
                        onValueChange = { v -> onParamsChange(currentParams.copy(chromaticAberration = v)) },
                        range = 0f..1f,
                        threshold = 0.001f,
                        enabled = isAndroid12,
                    )
                    // Shown only while expanded, under the last slider.
                    Text(
                        "「全局」参数会实时应用到全 App 的所有玻璃 UI（含底部导航）",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Collapsed placeholder; the panel keeps its glass background and padding with
                    // just this line inside.
                    Text(
                        "控制面板已折叠",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // === 底部按钮行 ===
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Toggles isSheetOpen, which both swaps the panel content and flips this button's
                // label.
                LiquidButton(
                    onClick = { isSheetOpen = !isSheetOpen },
                    backdrop = backdrop,
                    tint = Color(0xFFFF8D28),
                ) {
                    // The label is read from the same state, so it always names the action the
                    // next tap will perform.
                    Text(
                        text = if (isSheetOpen) "收起" else "展开",
                        style = TextStyle(color = Color.White, fontSize = 15.sp),
                    )
                }

                // GlassParams() resets every global field to the constructor defaults at once; 0.5
                // matches the initial corner fraction.
                LiquidButton(
                    onClick = {
                        // The three reset animations run in parallel: offset, scale and rotation.
                        // The corner fraction and the params reset at once, without waiting for them.
                        scope.glassPlaygroundResetAll(offsetAnimation, scaleAnimation, rotationZAnimation)
                        deviceCornerFrac = 0.5f
                        onParamsChange(GlassParams())
                    },
                    backdrop = backdrop,
                    tint = Color(0xFFFF8D28),
                ) { Text("重置") }
            }
        }
    }
}

/**
 * A label above a LiquidSlider. value is passed as a lambda straight through to the slider rather
 * than read here. When enabled is false, the row fades to 45% alpha and swallows touches.
 * pointerInput is keyed on enabled, so the handler restarts on change; when enabled, the block
 * returns immediately and installs nothing.
 */
@Composable
private fun SliderRow(
    backdrop: Backdrop,
    label: String,
    value: () -> Float,
    onValueChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    threshold: Float,
    enabled: Boolean = true, // false 时灰显并拦截触摸
) {
    Column(
        modifier = Modifier
            // 禁用时整行半透明，并吞掉触摸事件
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
            .pointerInput(enabled) {
                // This check runs once per handler start, which is why enabled must be the
                // pointerInput key.
                if (!enabled) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass reaches this ancestor before the slider inside it,
                            // so every change is already consumed when the slider sees it. The
                            // loop ends only when the handler is cancelled.
                            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                        }
                    }
                }
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label uses onSurface over the panel's white wash.
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The threshold is forwarded unchanged; callers pair a larger 0.01 with the wider 0..32
        // range.
        LiquidSlider(
            value = value,
            onValueChange = onValueChange,
            valueRange = range,
            visibilityThreshold = threshold,
            backdrop = backdrop,
        )
    }
}

/**
 * Converts degrees to radians and applies the standard 2D rotation matrix, computing in Double
 * before converting back to Float; at 0° the offset is returned unchanged.
 */
private fun Offset.rotateBy(angle: Float): Offset {
    val angleInRadians = angle * (PI / 180)
    val cos = cos(angleInRadians)
    val sin = sin(angleInRadians)
    return Offset(
        x = (x * cos - y * sin).toFloat(),
        y = (x * sin + y * cos).toFloat(),
    )
}

// Animatable 批量 snapTo：依次设置偏移、缩放、旋转

suspend fun glassPlaygroundSnapState(
    offsetAnimation: Animatable<Offset, androidx.compose.animation.core.AnimationVector2D>,
    targetOffset: Offset,
    zoomAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    targetZoom: Float,
    rotationAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    targetRotation: Float,
) {
    // Each snapTo sets its value immediately and cancels any animation in flight on that
    // Animatable; the three run one after another in the same coroutine.
    offsetAnimation.snapTo(targetOffset)
    zoomAnimation.snapTo(targetZoom)
    rotationAnimation.snapTo(targetRotation)
}

// 重置全部 — 偏移、缩放、旋转并行平滑复位
fun CoroutineScope.glassPlaygroundResetAll(
    offsetAnimation: Animatable<Offset, androidx.compose.animation.core.AnimationVector2D>,
    zoomAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    rotationAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
) {
    // Three separate launches let offset, zoom and rotation animate at the same time. The function
    // returns at once without waiting for them.
    launch { glassPlaygroundResetOffset(offsetAnimation) }
    launch { glassPlaygroundResetZoom(zoomAnimation) }
    launch { glassPlaygroundResetRotation(rotationAnimation) }
}

// 重置偏移 — 平滑移动回 Offset.Zero
suspend fun glassPlaygroundResetOffset(
    offsetAnimation: Animatable<Offset, androidx.compose.animation.core.AnimationVector2D>,
) {
    // Uses animateTo's default animation spec and suspends until the value arrives or another
    // snapTo or animateTo interrupts it.
    offsetAnimation.animateTo(
        targetValue = Offset.Zero
    )
}

// 重置缩放 — 平滑回到 1.0
suspend fun glassPlaygroundResetZoom(
    zoomAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
) {
    // Returns zoom to the identity scale 1.0 that the preview starts with.
    zoomAnimation.animateTo(
        targetValue = 1.0f
    )
}

// 重置旋转 — 平滑回到 0
suspend fun glassPlaygroundResetRotation(
    rotationAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
) {
    // Animates back to 0 degrees; large accumulated angles such as 720 spin back through every
    // turn.
    rotationAnimation.animateTo(
        targetValue = 0f
    )
}

// 持续消费所有指针事件，阻止其传递给外层手势
suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.glassPlaygroundSliderRowConsume() {
    // Waits on the default Main pass and consumes every change; the loop never exits on its own
    // and ends only when the enclosing pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
