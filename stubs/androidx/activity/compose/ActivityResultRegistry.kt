/*
 * Results here travel through startActivityForResult, keyed by request codes from a shared counter
 * and held in the activity's map, not through the ActivityResultRegistry that the library uses.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.atomic.AtomicInteger

private val nextRequestCode = AtomicInteger(0x4c00)

/** Stand-in for androidx.activity.compose.ManagedActivityResultLauncher: starts the contract's activity for a result. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    private val requestCode: Int,
) {
    fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

/**
 * Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: the launcher starts the
 * activity with startActivityForResult, and the result the activity gets back reaches [onResult].
 */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val current = rememberUpdatedState(onResult)
    val requestCode = remember { nextRequestCode.getAndIncrement() }
    DisposableEffect(activity, requestCode) {
        activity.resultCallbacks[requestCode] = { code, data -> current.value(contract.parseResult(code, data)) }
        onDispose { activity.resultCallbacks.remove(requestCode) }
    }
    return remember(activity, contract, requestCode) { ManagedActivityResultLauncher(activity, contract, requestCode) }
}
