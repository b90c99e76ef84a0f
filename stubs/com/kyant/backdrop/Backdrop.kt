package com.kyant.backdrop

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.unit.Density
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.highlight.Highlight

/*
 * Stand-in for io.github.kyant0:backdrop, whose AAR links only against the Android Compose: a plain
 * renderer. drawBackdrop clips to the shape, applies layerBlock, draws the backdrop's recording (see
 * LayerBackdrop) placed to line up with the content behind the surface, then onDrawSurface (or a light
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
    .then(BackdropLayerElement(backdrop))
    .drawBehind {
        BackdropEffectScope(this, size).effects()
        if (onDrawSurface != null) onDrawSurface() else drawRect(Color.White.copy(alpha = 0.14f))
        highlight?.invoke()?.let { h ->
            drawOutline(shape().createOutline(size, layoutDirection, this), h.color, style = Stroke(h.width.toPx()))
        }
    }

/** Draws [backdrop]'s recording under the surface, moved from where that content lies to the surface. */
private data class BackdropLayerElement(val backdrop: Backdrop) : ModifierNodeElement<BackdropLayerNode>() {
    override fun create() = BackdropLayerNode(backdrop)

    override fun update(node: BackdropLayerNode) {
        node.backdrop = backdrop
        node.invalidateDraw()
    }
}

private class BackdropLayerNode(var backdrop: Backdrop) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
    /** A moved surface lies over other content: draw again. */
    override fun onGloballyPositioned(coordinates: LayoutCoordinates) = invalidateDraw()

    override fun ContentDrawScope.draw() {
        val source = backdrop as? LayerBackdrop
        val from = source?.coordinates
        if (from != null && from.isAttached) {
            val matrix = Matrix()
            requireLayoutCoordinates().transformFrom(from, matrix)
            withTransform({ transform(matrix) }) { drawLayer(source.layer) }
        }
        drawContent()
    }
}
