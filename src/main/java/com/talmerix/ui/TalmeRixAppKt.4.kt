package com.talmerix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.talmerix.data.AppState
import com.talmerix.data.GlassParams
import com.talmerix.ui.components.AvatarView
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.GlassIconButton
import com.talmerix.ui.icons.iconPlus
import com.talmerix.ui.screens.CharacterUi
import com.talmerix.ui.screens.CharactersScreen
import com.talmerix.ui.screens.ChatMsgUi
import com.talmerix.ui.screens.ChatScreen
import com.talmerix.ui.screens.DiaryScreen
import com.talmerix.ui.screens.SettingsScreen
import com.talmerix.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope

// Body of the animated page switch: picks the screen for each tab and wires its callbacks.
// Tabs: 0 = chat, 1 = characters, 2 = diary, 3 = settings.
@Composable
private fun AnimatedContentScope.animatedContentBody(
    backdrop: LayerBackdrop,
    current: CharacterUi,
    messages: List<ChatMsgUi>,
    isStreaming: Boolean,
    scope: CoroutineScope,
    activeConvId: String,
    showTogether: MutableState<Boolean>,
    characters: List<CharacterUi>,
    themeMode: ThemeMode,
    streaming: MutableState<StreamingSession?>,
    apiNotice: MutableState<String>,
    appState: MutableState<AppState>,
    navMinimized: MutableState<Boolean>,
    showConvs: MutableState<Boolean>,
    chatCharacterId: MutableState<String>,
    tab: MutableState<Int>,
    showProfile: MutableState<CharacterUi?>,
    editing: MutableState<CharacterUi?>,
    confirmDelete: MutableState<CharacterUi?>,
    aiWritingDiary: MutableState<Boolean>,
    glassParams: MutableState<GlassParams>,
    t: Int,
) {
    // Switches on t, not on tab.value, so the page drawn is the one passed in for this content.
    // Any t outside 0..3 falls to the else branch and draws nothing.
    when (t) {
        0 -> {
            // With no active session the screen gets an empty string, so ChatScreen never has to
            // handle null.
            val streamingText = streaming.value?.text ?: ""
            // The send, delete and regenerate callbacks capture isStreaming, messages and current
            // from this composition, so they act on those values.
            ChatScreen(
                backdrop,
                current,
                messages,
                isStreaming,
                streamingText,
                apiNotice.value,
                { text, img, an, asz, ap ->
                    send(
                        isStreaming, messages, current, scope, appState, apiNotice, streaming, activeConvId,
                        text, img, an, asz, ap,
                    )
                },
                { msgId -> updateMessages(appState, current.id, messages.filter { it.id != msgId }) },
                { msgId ->
                    regenerate(isStreaming, scope, appState, apiNotice, streaming, current, current.id, msgId)
                },
                { showTogether.value = true },
                { minimized -> navMinimized.value = minimized },
                { showConvs.value = true },
                Modifier.fillMaxSize(),
            )
        }
        // The header row sits above the list. The list takes the remaining height through
        // weight(1f).
        1 -> {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the titles all the leftover width, which keeps the avatar
                    // and the add button at the end of the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "\u6211\u7684\u4f34\u4fa3",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            "${characters.size} \u4f4d AI \u4f34\u4fa3 \u00b7 \u6ed1\u52a8\u5361\u7247\u5217\u8868",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // indication = null makes the avatar tap show no ripple. The interaction
                    // source is remembered so it survives recomposition.
                    Box(
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { showProfile.value = current }
                    ) {
                        AvatarView(current.avatarPath, current.seed, current.name, 42.dp)
                    }
                    Spacer(Modifier.width(8.dp))
                    // This opens the editor with a fresh CharacterUi.new(), the same as the add
                    // callback passed to CharactersScreen below.
                    GlassIconButton(
                        backdrop,
                        iconPlus,
                        "\u521b\u5efa\u89d2\u8272",
                        { editing.value = CharacterUi.new() },
                        Modifier,
                        42.dp,
                        Glass.accent.copy(alpha = 0.25f),
                    )
                }
                CharactersScreen(
                    backdrop,
                    characters,
                    current.id,
                    { c ->
                        chatCharacterId.value = c.id
                        // Picking a character records its id first and then jumps to the chat tab,
                        // so chat opens on that character.
                        tab.value = 0
                    },
                    { editing.value = it },
                    { editing.value = CharacterUi.new() },
                    { confirmDelete.value = it },
                    { showProfile.value = it },
                    Modifier.weight(1f).fillMaxWidth(),
                    false,
                )
            }
        }
        // Deleting a diary filters by id and writes a new AppState through copy. An id that is not
        // in the list leaves the diaries unchanged.
        2 -> {
            DiaryScreen(
                backdrop,
                current,
                characters,
                appState.value.diaries,
                aiWritingDiary.value,
                { content -> addDiary(appState, content) },
                { id ->
                    appState.value = appState.value.copy(diaries = appState.value.diaries.filter { it.id != id })
                },
                { aiWriteDiary(scope, appState, apiNotice, aiWritingDiary, current) },
                Modifier.fillMaxSize(),
            )
        }
        // Each setting writes a whole new AppState through copy. The theme mode is stored as the
        // enum name string, while glass params go to their own state rather than into AppState.
        3 -> {
            SettingsScreen(
                backdrop,
                appState.value.wallpaper,
                { wallpaper -> appState.value = appState.value.copy(wallpaper = wallpaper) },
                themeMode,
                { mode -> appState.value = appState.value.copy(themeMode = mode.name) },
                appState.value.api,
                { api -> appState.value = appState.value.copy(api = api) },
                glassParams.value,
                { params -> glassParams.value = params },
                Modifier.fillMaxSize(),
            )
        }
        else -> {}
    }
}
