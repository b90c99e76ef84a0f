package com.kyant.backdrop.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.kyant.backdrop.Backdrop

/**
 * Stand-in for com.kyant.backdrop.backdrops.LayerBackdrop: a backdrop recorded from a layer. [layer] keeps
 * the recording of the content that [layerBackdrop] marks, [coordinates] where that content lies.
 */
class LayerBackdrop(val layer: GraphicsLayer) : Backdrop {
    var coordinates: LayoutCoordinates? = null
}

@Composable
fun rememberLayerBackdrop(): LayerBackdrop {
    val layer = rememberGraphicsLayer()
    return remember(layer) { LayerBackdrop(layer) }
}

/** Marks the content that [backdrop] samples: records it into the backdrop's layer and still draws it. */
fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = this
    .onGloballyPositioned { backdrop.coordinates = it }
    .drawWithContent {
        backdrop.layer.record { this@drawWithContent.drawContent() }
        drawLayer(backdrop.layer)
    }
