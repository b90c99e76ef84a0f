package com.talmerix.ui.screens

import android.content.Context
import android.net.Uri

/**
 * Nullable like compressUriToDataUrl, so callers must handle a null result.
 */
private fun loadImageDataUrl(context: Context, uri: Uri): String? =
    compressUriToDataUrl(context.contentResolver, uri)
