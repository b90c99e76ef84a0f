package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

/** Stand-in for androidx.activity.compose.setContent: stores the content so a host can show it. */
@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(LocalContext provides activity) { content() }
    }
}
