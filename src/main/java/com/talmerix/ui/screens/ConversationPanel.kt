package com.talmerix.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.kyant.backdrop.Backdrop
import com.talmerix.data.*
import com.talmerix.ui.theme.ThemeMode

@Composable
fun ConversationPanel(backdrop: Backdrop, current: CharacterUi, convs: List<Conversation>, activeId: String?, onNewConv: () -> Unit, onSwitchConv: (String) -> Unit, onRename: (String, String) -> Unit, onDelete: (String) -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) { Box(modifier) }
