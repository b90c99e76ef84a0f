/*
 * Shows one character's profile as a full-screen glass page: a back button at the top, then the
 * avatar, name, optional tagline and traits, and two rows of buttons. The composable keeps no
 * state of its own. Each button only calls the callback the caller passes in, so the caller
 * decides what back, album, moments, edit and delete do. The one backdrop passed in is given to
 * the page, to the back button and to all four glass buttons.
 */
package com.talmerix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.talmerix.glass.LiquidButton
import com.talmerix.ui.components.AvatarView
import com.talmerix.ui.components.GlassPage
import com.talmerix.ui.components.GlassIconButton
import com.talmerix.ui.icons.iconBack

/** 角色的个人资料页：全屏毛玻璃，可编辑、删除，进入相册和朋友圈。 */
@Composable
fun ProfileDetailPage(
    backdrop: Backdrop,
    character: CharacterUi,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onOpenAlbum: () -> Unit,
    onOpenMoments: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassPage(backdrop, modifier) {
        // The 24 dp padding applies inside the page. The column centres each child horizontally,
        // so the avatar, texts and button rows line up on the middle axis.
        Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // This row fills the width, so the back button sits at the start edge instead of being
            // centred by the column.
            Row(Modifier.fillMaxWidth()) {
                GlassIconButton(backdrop, iconBack, "返回", onDismiss)
            }
            Spacer(Modifier.height(24.dp))
            AvatarView(character.avatarPath, character.seed, character.name, 96.dp)
            Spacer(Modifier.height(16.dp))
            Text(character.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            // The tagline and its 6 dp gap are both skipped when the tagline is empty or only
            // whitespace, so a tagline of "  " leaves no extra space under the name.
            if (character.tagline.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(character.tagline, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // An empty trait list hides both the line and its 10 dp spacer.
            if (character.traits.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // The traits go on one line, separated by a middle dot: for example ["calm",
                // "kind"] becomes "calm · kind".
                Text(character.traits.joinToString(" · "), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurface)
            }
            Spacer(Modifier.height(32.dp))
            // Each button row is only as wide as its two buttons, with 12 dp between them, and the
            // column centres it.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LiquidButton(onOpenAlbum, backdrop) { Text("相册", color = MaterialTheme.colorScheme.onSurface) }
                LiquidButton(onOpenMoments, backdrop) { Text("朋友圈", color = MaterialTheme.colorScheme.onSurface) }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LiquidButton(onEdit, backdrop) { Text("编辑", color = MaterialTheme.colorScheme.onSurface) }
                // Only the delete button gets a tint, red at 25% alpha, which sets it apart from
                // the other three.
                LiquidButton(onDelete, backdrop, tint = Color.Red.copy(alpha = 0.25f)) { Text("删除", color = MaterialTheme.colorScheme.onSurface) }
            }
        }
    }
}
