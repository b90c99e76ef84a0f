package com.talmerix.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.talmerix.glass.LiquidButton
import com.talmerix.ui.components.AvatarView
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.GlassPage
import com.talmerix.ui.components.rememberImagePicker

/** 角色编辑器：名字、人设、性格特质（逗号分隔）和头像；id 为空时是新建。 */
@Composable
fun CharacterEditor(
    backdrop: Backdrop,
    initial: CharacterUi,
    onSave: (CharacterUi) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var name by remember(initial) { mutableStateOf(initial.name) }
    var tagline by remember(initial) { mutableStateOf(initial.tagline) }
    var traits by remember(initial) { mutableStateOf(initial.traits.joinToString("，")) }
    var avatarPath by remember(initial) { mutableStateOf(initial.avatarPath) }
    // 没选图时保留原头像
    val pickAvatar = rememberImagePicker { path -> if (path != null) avatarPath = path }
    GlassPage(backdrop, modifier) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (initial.id.isEmpty()) "创建角色" else "编辑角色",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Box(Modifier.clickable(onClick = pickAvatar)) {
                AvatarView(avatarPath, initial.seed, "更换头像", 88.dp)
            }
            TextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("名字") }, singleLine = true)
            TextField(tagline, { tagline = it }, Modifier.fillMaxWidth(), label = { Text("人设") })
            TextField(traits, { traits = it }, Modifier.fillMaxWidth(), label = { Text("性格特质（逗号分隔）") }, singleLine = true)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LiquidButton(onDismiss, backdrop) { Text("取消", color = MaterialTheme.colorScheme.onSurface) }
                LiquidButton(
                    {
                        onSave(initial.copy(
                            name = name.trim(),
                            tagline = tagline.trim(),
                            traits = traits.split(Regex("[,，、]")).map { it.trim() }.filter { it.isNotEmpty() },
                            avatarPath = avatarPath,
                        ))
                    },
                    backdrop,
                    tint = Glass.accent.copy(alpha = 0.35f),
                ) { Text("保存", color = MaterialTheme.colorScheme.onSurface) }
            }
        }
    }
}
