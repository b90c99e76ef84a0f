package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for androidx.compose.ui.viewinterop.AndroidView: makes the view with [factory], adds it
 * to the activity's views while in composition, calls [update] on each composition and [onRelease]
 * when it leaves. It draws nothing: the Compose host here cannot show Android views.
 */
@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onRelease: (T) -> Unit = {},
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    val release = rememberUpdatedState(onRelease)
    DisposableEffect(view) {
        (context as? Activity)?.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        onDispose {
            (view.parent as? ViewGroup)?.removeView(view)
            release.value(view)
        }
    }
    SideEffect { update(view) }
    Box(modifier)
}
