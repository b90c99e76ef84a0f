package com.kyant.backdrop.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.kyant.backdrop.Backdrop

/** Stand-in for com.kyant.backdrop.backdrops.LayerBackdrop: a backdrop recorded from a layer (records nothing here). */
class LayerBackdrop : Backdrop

@Composable
fun rememberLayerBackdrop(): LayerBackdrop = remember { LayerBackdrop() }

/** Marks the content that [backdrop] samples; the plain renderer needs no copy of it. */
@Suppress("UNUSED_PARAMETER")
fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = this
