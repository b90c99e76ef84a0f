package com.talmerix.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.talmerix.data.AppState
import com.talmerix.data.MomentComment
import com.talmerix.ui.screens.AlbumScreen
import com.talmerix.ui.screens.CharacterUi
import com.talmerix.ui.screens.MomentsScreen
import kotlinx.coroutines.CoroutineScope

// ─── Pure state helpers ──────────────────────────────────────────────────────

private fun openProfile(current: CharacterUi, showProfile: MutableState<CharacterUi?>) {
    setShowProfile(showProfile, current)
}

private fun saveCharacter(
    characters: List<CharacterUi>,
    appState: MutableState<AppState>,
    editing: MutableState<CharacterUi?>,
    saved: CharacterUi,
) {
    // An empty id marks a new character, which is appended with an id of "c" plus the current
    // epoch milliseconds. Otherwise the entry with the same id is replaced, and an unmatched id
    // leaves the list unchanged.
    val updated = if (saved.id.isEmpty()) characters + saved.copy(id = "c${System.currentTimeMillis()}") else characters.map { if (it.id == saved.id) saved else it }
    writeAppState(appState, readAppState(appState).copy(characters = updated))
    setEditing(editing, null)
}

private fun deleteCharacter(
    characters: List<CharacterUi>,
    c: CharacterUi,
    appState: MutableState<AppState>,
    confirmDelete: MutableState<CharacterUi?>,
) {
    // This builds on the passed list, not the stored one. It drops the first entry equal to c and
    // also removes the messages stored under c's id.
    writeAppState(appState, readAppState(appState).copy(characters = characters - c, messages = readAppState(appState).messages - c.id))
    setConfirmDelete(confirmDelete, null)
}

// ─── Transition value helpers ────────────────────────────────────────────────

private fun navScaleValue(navScale: State<Float>) = navScale.value
private fun navAlphaValue(navAlpha: State<Float>) = navAlpha.value
/**
 * This returns the raw Float of the Dp.
 */
private fun navYValue(navY: State<Dp>) = navY.value.value

private fun selectTab(index: Int, tab: MutableState<Int>) {
    setTab(tab, index)
}

// ─── Profile dialog transitions ──────────────────────────────────────────────

private fun editCharacter(p: CharacterUi, showProfile: MutableState<CharacterUi?>, editing: MutableState<CharacterUi?>) {
    // The profile is cleared before the editor is set, so the two are never both non-null after
    // this call.
    setShowProfile(showProfile, null)
    setEditing(editing, p)
}

private fun confirmDeleteCharacter(p: CharacterUi, showProfile: MutableState<CharacterUi?>, confirmDelete: MutableState<CharacterUi?>) {
    setShowProfile(showProfile, null)
    setConfirmDelete(confirmDelete, p)
}

// ─── Animated overlay content blocks ─────────────────────────────────────────

@Composable
private fun AnimatedVisibilityScope.aiFindContent(
    showProfile: MutableState<CharacterUi?>,
    backdrop: LayerBackdrop,
    scope: CoroutineScope,
    appContext: Context,
    appState: MutableState<AppState>,
    aiFinding: MutableState<Boolean>,
    apiNotice: MutableState<String?>,
    imageHttp: MutableState<Boolean>,
    showAlbum: MutableState<Boolean>,
) {
    // With no profile selected, nothing is rendered.
    val ui = readShowProfile(showProfile) ?: return
    val list = readAppState(appState).albums[ui.id].orEmpty()
    val finding = readAiFinding(aiFinding)
    // Only scope and appContext are keys. The other holders captured here are the ones from the
    // composition that created the lambda.
    val onFindImages = remember(scope, appContext) {
        { aiFindImages(scope, showProfile, appState, apiNotice, aiFinding, imageHttp, appContext) }
    }
    val onRemoveImage = remember(ui) { { id: String -> removeAlbumEntry(ui, appState, id) } }
    val onClose = remember { { setShowAlbum(showAlbum, false) } }
    AlbumScreen(
        backdrop = backdrop,
        character = ui,
        albumEntries = list,
        aiFinding = finding,
        onAiFindImages = onFindImages,
        onRemoveFromAlbum = onRemoveImage,
        onClose = onClose,
        modifier = Modifier.fillMaxSize(),
    )
}

private fun removeAlbumEntry(ui: CharacterUi, appState: MutableState<AppState>, id: String) {
    writeAppState(appState, readAppState(appState).copy(
        albums = readAppState(appState).albums + (ui.id to (readAppState(appState).albums[ui.id].orEmpty().filter { it.id != id }))
    ))
}

@Composable
private fun AnimatedVisibilityScope.momentsContent(
    backdrop: LayerBackdrop,
    current: CharacterUi,
    characters: List<CharacterUi>,
    pickMomentImage: () -> Unit,
    scope: CoroutineScope,
    appContext: Context,
    appState: MutableState<AppState>,
    momentBusy: MutableState<Boolean>,
    pendingMomentImage: MutableState<String?>,
    commentBusy: MutableState<Boolean>,
    apiNotice: MutableState<String?>,
    imageHttp: MutableState<Boolean>,
    showMoments: MutableState<Boolean>,
) {
    val moments = readAppState(appState).moments
    val busy = readMomentBusy(momentBusy)
    val pendingImage = readPendingMomentImage(pendingMomentImage)
    val onPickImage = remember(pickMomentImage) { { pickMomentImage() } }
    val onPostMoment = remember(current, scope) {
        { c: String, img: String? ->
            postMoment(appState, current, scope, commentBusy, c, img)
            // The pending image is cleared as soon as posting is handed off, whatever postMoment
            // does with it.
            setPendingMomentImage(pendingMomentImage, null)
        }
    }
    val onAiFind = remember(characters, scope, appContext) {
        { id: String -> aiPostMoment(characters, scope, appState, apiNotice, momentBusy, imageHttp, appContext, id) }
    }
    val onComment = remember { { mid: String, c: String ->
        writeAppState(appState, readAppState(appState).copy(moments = readAppState(appState).moments.map { m ->
            if (m.id == mid) m.copy(comments = m.comments + MomentComment("mc${System.currentTimeMillis()}", "user", "我", c, System.currentTimeMillis())) else m
        }))
    } }
    val onAiComment = remember(current, scope) { { mid: String -> aiCommentMoment(current, scope, appState, commentBusy, mid) } }
    val onDeleteMoment = remember { { mid: String ->
        writeAppState(appState, readAppState(appState).copy(moments = readAppState(appState).moments.filter { it.id != mid }))
    } }
    val onClose = remember { { setShowMoments(showMoments, false) } }
    MomentsScreen(
        backdrop = backdrop,
        character = current,
        characters = characters,
        moments = moments,
        aiGenerating = busy,
        pendingImagePath = pendingImage,
        onPickImage = onPickImage,
        onPostMoment = onPostMoment,
        onAiGenerateMoment = onAiFind,
        onCommentMoment = onComment,
        onAiGenerateComment = onAiComment,
        onDeleteMoment = onDeleteMoment,
        onClose = onClose,
        modifier = Modifier.fillMaxSize(),
    )
}
