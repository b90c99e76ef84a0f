/*
 * Without a ComponentActivity context this stub does nothing, whereas the library throws when no
 * back dispatcher owner is provided.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Stand-in for androidx.activity.compose.BackHandler: while in composition, the activity's back press calls [onBack]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as? ComponentActivity ?: return
    val current = rememberUpdatedState(onBack)
    DisposableEffect(activity, enabled) {
        val callback = { current.value() }
        if (enabled) activity.backCallbacks.add(callback)
        onDispose { activity.backCallbacks.remove(callback) }
    }
}
