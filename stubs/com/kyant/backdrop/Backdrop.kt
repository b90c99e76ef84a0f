package com.kyant.backdrop

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.highlight.Highlight

/*
 * Stand-in for io.github.kyant0:backdrop, whose AAR links only against the Android Compose: a plain
 * renderer. drawBackdrop clips to the shape, applies layerBlock and draws onDrawSurface (or a light
 * glass tint) and the highlight's rim; the effects run but draw nothing: no blur, lens or refraction.
 */

/** Stand-in for com.kyant.backdrop.Backdrop: a source a glass surface samples. */
interface Backdrop

/** Stand-in for com.kyant.backdrop.BackdropEffectScope: what the effects lambda sees. */
class BackdropEffectScope(density: Density, val size: Size) : Density by density

fun Modifier.drawBackdrop(
    backdrop: Backdrop,
    shape: () -> Shape,
    effects: BackdropEffectScope.() -> Unit,
    highlight: (() -> Highlight?)? = null,
    layerBlock: (GraphicsLayerScope.() -> Unit)? = null,
    exportedBackdrop: LayerBackdrop? = null,
    onDrawSurface: (DrawScope.() -> Unit)? = null,
): Modifier = this
    .graphicsLayer {
        layerBlock?.invoke(this)
        this.shape = shape()
        clip = true
    }
    .drawBehind {
        BackdropEffectScope(this, size).effects()
        if (onDrawSurface != null) onDrawSurface() else drawRect(Color.White.copy(alpha = 0.14f))
        highlight?.invoke()?.let { h ->
            drawOutline(shape().createOutline(size, layoutDirection, this), h.color, style = Stroke(h.width.toPx()))
        }
    }
