package com.talmerix.ui

import androidx.compose.runtime.MutableState
import com.talmerix.data.AppState
import com.talmerix.data.Conversation
import com.talmerix.data.GlassParams
import com.talmerix.ui.screens.CharacterUi
import com.talmerix.ui.screens.ChatMsgUi

private fun getTab(tabState: MutableState<Int>) = tabState.value
private fun setTab(tabState: MutableState<Int>, tab: Int) { tabState.value = tab }

private fun getEditing(editingState: MutableState<CharacterUi?>) = editingState.value
private fun setEditing(editingState: MutableState<CharacterUi?>, ui: CharacterUi?) { editingState.value = ui }

private fun getConfirmDelete(confirmDeleteState: MutableState<CharacterUi?>) = confirmDeleteState.value
private fun setConfirmDelete(confirmDeleteState: MutableState<CharacterUi?>, ui: CharacterUi?) { confirmDeleteState.value = ui }

private fun getStreaming(streamingState: MutableState<StreamingSession?>) = streamingState.value
private fun setStreaming(streamingState: MutableState<StreamingSession?>, session: StreamingSession?) { streamingState.value = session }

private fun getApiNotice(apiNoticeState: MutableState<String?>) = apiNoticeState.value
private fun setApiNotice(apiNoticeState: MutableState<String?>, s: String?) { apiNoticeState.value = s }

private fun getChatCharacterId(chatCharacterIdState: MutableState<String?>) = chatCharacterIdState.value
private fun setChatCharacterId(chatCharacterIdState: MutableState<String?>, s: String?) { chatCharacterIdState.value = s }

fun getGlassParams(glassParamsState: MutableState<GlassParams>) = glassParamsState.value
private fun setGlassParams(glassParamsState: MutableState<GlassParams>, params: GlassParams) { glassParamsState.value = params }

private fun getShowTogether(showTogetherState: MutableState<Boolean>) = showTogetherState.value
private fun setShowTogether(showTogetherState: MutableState<Boolean>, b: Boolean) { showTogetherState.value = b }

private fun getNavMinimized(navMinimizedState: MutableState<Boolean>) = navMinimizedState.value
private fun setNavMinimized(navMinimizedState: MutableState<Boolean>, b: Boolean) { navMinimizedState.value = b }

private fun getAiWritingDiary(aiWritingDiaryState: MutableState<Boolean>) = aiWritingDiaryState.value
private fun setAiWritingDiary(aiWritingDiaryState: MutableState<Boolean>, b: Boolean) { aiWritingDiaryState.value = b }

private fun getShowProfile(showProfileState: MutableState<CharacterUi?>) = showProfileState.value
private fun setShowProfile(showProfileState: MutableState<CharacterUi?>, ui: CharacterUi?) { showProfileState.value = ui }

private fun getShowAlbum(showAlbumState: MutableState<Boolean>) = showAlbumState.value
private fun setShowAlbum(showAlbumState: MutableState<Boolean>, b: Boolean) { showAlbumState.value = b }

private fun getShowMoments(showMomentsState: MutableState<Boolean>) = showMomentsState.value
private fun setShowMoments(showMomentsState: MutableState<Boolean>, b: Boolean) { showMomentsState.value = b }

private fun getAiFinding(aiFindingState: MutableState<Boolean>) = aiFindingState.value
private fun setAiFinding(aiFindingState: MutableState<Boolean>, b: Boolean) { aiFindingState.value = b }

private fun getMomentBusy(momentBusyState: MutableState<Boolean>) = momentBusyState.value
private fun setMomentBusy(momentBusyState: MutableState<Boolean>, b: Boolean) { momentBusyState.value = b }

private fun getCommentBusy(commentBusyState: MutableState<Boolean>) = commentBusyState.value
private fun setCommentBusy(commentBusyState: MutableState<Boolean>, b: Boolean) { commentBusyState.value = b }

private fun getPendingMomentImage(pendingMomentImageState: MutableState<String?>) = pendingMomentImageState.value
private fun setPendingMomentImage(pendingMomentImageState: MutableState<String?>, s: String?) { pendingMomentImageState.value = s }

private fun getShowConvs(showConvsState: MutableState<Boolean>) = showConvsState.value
private fun setShowConvs(showConvsState: MutableState<Boolean>, b: Boolean) { showConvsState.value = b }

private fun updateMessages(appState: MutableState<AppState>, charId: String, newList: List<ChatMsgUi>) {
    val now = System.currentTimeMillis()
    val convs = getAppState(appState).conversations[charId] ?: emptyList()
    // With no recorded selection, the first conversation is used, which is the newest one because
    // newConversation prepends.
    val activeId = getAppState(appState).activeConv[charId] ?: convs.firstOrNull()?.id
    // activeId can only be null here when convs is empty, so this branch runs only for a character
    // with no conversations yet.
    if (convs.isEmpty() || activeId == null) {
        // No conversations yet, create one
        val conv = Conversation(
            id = "conv_default",
            title = "聊天",
            messages = newList,
            createdAt = now,
            updatedAt = now,
        )
        // The fixed id "conv_default" matches the id deleteConversation records as active once the
        // last conversation is gone, so the conversation recreated here is the one already
        // selected.
        setAppState(appState, getAppState(appState).copy(
            conversations = getAppState(appState).conversations + (charId to listOf(conv)),
            activeConv = getAppState(appState).activeConv + (charId to conv.id),
        ))
    } else {
        // Only the active conversation gets the new list and a fresh updatedAt. The others keep
        // their order and contents, and the whole list is rewritten under charId.
        val updated = convs.map { c ->
            if (c.id == activeId) c.copy(messages = newList, updatedAt = now) else c
        }
        setAppState(appState, getAppState(appState).copy(
            conversations = getAppState(appState).conversations + (charId to updated),
        ))
    }
}

private fun newConversation(current: CharacterUi, appState: MutableState<AppState>, showConvs: MutableState<Boolean>, navMinimized: MutableState<Boolean>) {
    val now = System.currentTimeMillis()
    // The id is the current epoch time in milliseconds, so for example "conv1700000000000".
    val convId = "conv" + System.currentTimeMillis()
    val existing = getAppState(appState).conversations[current.id] ?: emptyList()
    val conv = Conversation(
        id = convId,
        title = """新对话""",
        messages = emptyList(),
        createdAt = now,
        updatedAt = now,
    )
    // The new conversation goes in front of the existing ones, so lists run newest first, and it
    // becomes the active one straight away.
    setAppState(appState, getAppState(appState).copy(
        conversations = getAppState(appState).conversations + (current.id to (listOf(conv) + existing)),
        activeConv = getAppState(appState).activeConv + (current.id to convId),
    ))
    // Creating a conversation also closes the conversation list and restores the navigation bar,
    // matching switchConversation.
    setShowConvs(showConvs, false)
    setNavMinimized(navMinimized, false)
}

/**
 * Only the selection changes. convId is stored as given, without checking that it is in the
 * character's list.
 */
private fun switchConversation(current: CharacterUi, appState: MutableState<AppState>, showConvs: MutableState<Boolean>, navMinimized: MutableState<Boolean>, convId: String) {
    setAppState(appState, getAppState(appState).copy(
        activeConv = getAppState(appState).activeConv + (current.id to convId),
    ))
    setShowConvs(showConvs, false)
    setNavMinimized(navMinimized, false)
}

private fun renameConversation(current: CharacterUi, appState: MutableState<AppState>, convId: String, name: String) {
    val convs = getAppState(appState).conversations[current.id] ?: emptyList()
    // An unknown convId leaves every title unchanged, but the state is still written back.
    val updated = convs.map { c -> if (c.id == convId) c.copy(title = name) else c }
    setAppState(appState, getAppState(appState).copy(
        conversations = getAppState(appState).conversations + (current.id to updated),
    ))
}

private fun deleteConversation(current: CharacterUi, appState: MutableState<AppState>, convId: String) {
    val convs = getAppState(appState).conversations[current.id] ?: emptyList()
    val remaining = convs.filter { c -> c.id != convId }
    val activeId = getAppState(appState).activeConv[current.id]
    // Deleting the active conversation moves the selection to the first remaining one
    val newActive = if (activeId == convId) (remaining.firstOrNull()?.id ?: "conv_default") else activeId
    // Deleting the active "b" from [c, b, a] leaves [c, a] and makes "c" active. Deleting the last
    // one leaves an empty list with "conv_default" active, and a null selection is also stored as
    // "conv_default".
    setAppState(appState, getAppState(appState).copy(
        conversations = getAppState(appState).conversations + (current.id to remaining),
        activeConv = getAppState(appState).activeConv + (current.id to (newActive ?: "conv_default")),
    ))
}
