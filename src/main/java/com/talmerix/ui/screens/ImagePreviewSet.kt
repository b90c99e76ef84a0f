package com.talmerix.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

private class ImagePreviewSet(
    private val preview: MutableState<ImageBitmap?>,
) : (ImageBitmap) -> Unit {
    /**
     * Replaces any earlier preview; nothing here resets it to null.
     */
    override fun invoke(bitmap: ImageBitmap) {
        preview.value = bitmap
    }
}
