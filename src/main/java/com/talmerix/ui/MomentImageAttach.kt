/*
 * Searches for an image using the character's name and tagline, downloads it, and appends the
 * saved path to the moment whose id matches.
 */
package com.talmerix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talmerix.data.AppState
import com.talmerix.ui.screens.CharacterUi
import okhttp3.OkHttpClient

/** 后台搜图：失败静默，成功就追加到该动态的 imagePaths。 */
internal fun attachMomentImage(
    ch: CharacterUi,
    imageHttp: MutableState<OkHttpClient>,
    appState: MutableState<AppState>,
    mid: String,
    appContext: Context,
) {
    // If either the search or the download returns null, the function ends quietly and the moment
    // is left unchanged.
    val url = findMomentImage(imageHttp, ch.name + " " + ch.tagline) ?: return
    val saved = downloadImage(imageHttp, appContext, url) ?: return
    appState.value = appState.value.copy(
        moments = appState.value.moments.map { m ->
            if (m.id == mid) m.copy(imagePaths = m.imagePaths + saved) else m
        }
    )
}
