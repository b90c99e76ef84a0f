package com.talmerix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.talmerix.data.Conversation
import com.talmerix.glass.LiquidButton
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.GlassIconButton
import com.talmerix.ui.components.liquidGlass
import com.talmerix.ui.icons.iconClose
import com.talmerix.ui.icons.iconDelete
import com.talmerix.ui.icons.iconEdit
import com.talmerix.ui.icons.iconPlus

/** 角色的对话列表：点选切换，新建、重命名、删除；点面板外或关闭按钮收起。 */
@Composable
fun ConversationPanel(
    backdrop: Backdrop,
    current: CharacterUi,
    convs: List<Conversation>,
    activeId: String?,
    onNewConv: () -> Unit,
    onSwitchConv: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 正在重命名的对话及输入中的新标题
    val renaming = remember { mutableStateOf<Conversation?>(null) }
    val newTitle = remember { mutableStateOf("") }
    Box(
        modifier
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClose),
    ) {
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.7f)
                .padding(12.dp)
                .liquidGlass(backdrop, tint = Glass.barTint())
                // 吃掉面板内的点击，免得落到外面的遮罩上把面板关掉
                .clickable(remember { MutableInteractionSource() }, indication = null) {}
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${current.name} 的对话",
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                GlassIconButton(backdrop, iconClose, "关闭", onClose, size = 40.dp)
            }
            Spacer(Modifier.height(12.dp))
            LiquidButton(onClick = onNewConv, backdrop = backdrop, modifier = Modifier.fillMaxWidth()) {
                Icon(iconPlus, null, Modifier.size(20.dp), tint = Glass.accent)
                Spacer(Modifier.width(6.dp))
                Text("新对话", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp))
            if (convs.isEmpty()) {
                Text("还没有对话", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(convs, key = { it.id }) { c ->
                    val active = c.id == activeId
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .liquidGlass(
                                backdrop,
                                shape = { RoundedCornerShape(18.dp) },
                                tint = if (active) Glass.accent.copy(alpha = 0.30f) else Glass.containerTint(),
                            )
                            .clickable { onSwitchConv(c.id) }
                            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(c.title, color = MaterialTheme.colorScheme.onSurface, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                            Text(
                                (if (active) "当前 · " else "") + "${c.messages.size} 条消息",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        IconButton(onClick = { newTitle.value = c.title; renaming.value = c }) {
                            Icon(iconEdit, "重命名", Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        IconButton(onClick = { onDelete(c.id) }) {
                            Icon(iconDelete, "删除", Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
    renaming.value?.let { c ->
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text("重命名对话") },
            text = { TextField(newTitle.value, { newTitle.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    // 空标题不改名
                    if (newTitle.value.isNotBlank()) onRename(c.id, newTitle.value.trim())
                    renaming.value = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("取消") } },
        )
    }
}
