package com.talmerix.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.kyant.backdrop.Backdrop
import com.talmerix.data.*


@Composable
fun CharactersScreen(backdrop: Backdrop, characters: List<CharacterUi>, currentId: String, onChat: (CharacterUi) -> Unit, onEdit: (CharacterUi) -> Unit, onAdd: () -> Unit, onDelete: (CharacterUi) -> Unit, onProfile: (CharacterUi) -> Unit, modifier: Modifier = Modifier, showAddButton: Boolean = true) { Box(modifier) }

@Composable
fun ProfileDetailPage(backdrop: Backdrop, character: CharacterUi, onEdit: () -> Unit, onDelete: () -> Unit, onOpenAlbum: () -> Unit, onOpenMoments: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) { Box(modifier) }

@Composable
fun CharacterEditor(backdrop: Backdrop, initial: CharacterUi, onSave: (CharacterUi) -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) { Box(modifier) }

@Composable
fun AlbumScreen(backdrop: Backdrop, character: CharacterUi, albumEntries: List<AlbumEntry>, aiFinding: Boolean, onAiFindImages: () -> Unit, onRemoveFromAlbum: (String) -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) { Box(modifier) }

@Composable
fun MomentsScreen(backdrop: Backdrop, character: CharacterUi, characters: List<CharacterUi>, moments: List<MomentEntry>, aiGenerating: Boolean, pendingImagePath: String?, onPickImage: () -> Unit, onPostMoment: (String, String?) -> Unit, onAiGenerateMoment: (String) -> Unit, onCommentMoment: (String, String) -> Unit, onAiGenerateComment: (String) -> Unit, onDeleteMoment: (String) -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) { Box(modifier) }

@Composable
fun DiaryScreen(backdrop: Backdrop, current: CharacterUi, characters: List<CharacterUi>, diaries: List<DiaryEntry>, aiWriting: Boolean, onAdd: (String) -> Unit, onDelete: (String) -> Unit, onAiWrite: () -> Unit, modifier: Modifier = Modifier) { Box(modifier) }
