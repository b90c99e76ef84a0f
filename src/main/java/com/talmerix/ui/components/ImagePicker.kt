package com.talmerix.ui.components

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.File

/**
 * Returns a function that opens the system image picker. The picked image is copied into the
 * app's files, and [onPicked] gets its path, or null when nothing was picked or the copy failed.
 */
@Composable
fun rememberImagePicker(onPicked: (String?) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onPicked(uri?.let { copyPickedImage(context, it) })
    }
    return remember(launcher) { { launcher.launch("image/*") } }
}

private fun copyPickedImage(context: Context, uri: Uri): String? = runCatching {
    val dir = File(context.filesDir, "picked").apply { mkdirs() }
    val dest = File(dir, "img${System.currentTimeMillis()}.jpg")
    context.contentResolver.openInputStream(uri)!!.use { input -> dest.outputStream().use { input.copyTo(it) } }
    dest.absolutePath
}.getOrNull()
