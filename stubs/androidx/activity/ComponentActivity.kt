package androidx.activity

import android.content.Intent
import androidx.compose.runtime.Composable

/**
 * Stand-in for androidx.activity.ComponentActivity: a plain Activity that keeps its Compose content
 * (for whoever shows it), hands back-presses to the BackHandlers in composition, and results to the
 * launchers that started an activity for them.
 */
open class ComponentActivity : android.app.Activity() {
    /** The content given to setContent, already wrapped with the Android composition locals. */
    var composeContent: (@Composable () -> Unit)? = null

    /** Back callbacks of the BackHandlers in composition, the newest last. */
    val backCallbacks = mutableListOf<() -> Unit>()

    /** Result callbacks of the launchers, by request code. */
    val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val last = backCallbacks.lastOrNull()
        if (last != null) last() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(resultCode, data)
    }
}
