/*
 * After waiting 400 ms, copies the local glass parameters into the app state, skipping the write
 * when they already match so unchanged values cause no state update.
 */
package com.talmerix.ui

import androidx.compose.runtime.MutableState
import com.talmerix.data.AppState
import com.talmerix.data.GlassParams
import kotlinx.coroutines.delay

/** 等待 400ms 后，若本地 Glass 参数与 AppState 中的不同，则同步到 AppState。 */
internal suspend fun syncGlassParams(
    glassParams: MutableState<GlassParams>,
    appState: MutableState<AppState>,
) {
    delay(400)
    if (glassParams.value != appState.value.glass) {
        appState.value = appState.value.copy(glass = glassParams.value)
    }
}
