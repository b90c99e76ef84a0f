package com.talmerix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.talmerix.data.DiaryEntry
import com.talmerix.glass.LiquidButton
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.GlassCard
import com.talmerix.ui.components.GlassIconButton
import com.talmerix.ui.icons.iconDelete

/** 日记：手写一篇、让当前角色 AI 写今天的日记，按时间倒序列出，可删除。 */
@Composable
fun DiaryScreen(
    backdrop: Backdrop,
    current: CharacterUi,
    characters: List<CharacterUi>,
    diaries: List<DiaryEntry>,
    aiWriting: Boolean,
    onAdd: (String) -> Unit,
    onDelete: (String) -> Unit,
    onAiWrite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var text by remember { mutableStateOf("") }
    LazyColumn(
        modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            GlassCard(backdrop, Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "日记",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    LiquidButton(onAiWrite, backdrop, tint = Glass.accent.copy(alpha = 0.35f)) {
                        Text(if (aiWriting) "${current.name} 写作中…" else "AI 写今天的日记", color = MaterialTheme.colorScheme.onSurface)
                    }
                }
                Spacer(Modifier.height(12.dp))
                TextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("今天发生了什么…") })
                Spacer(Modifier.height(10.dp))
                LiquidButton({ if (text.isNotBlank()) onAdd(text.trim()); text = "" }, backdrop, Modifier.align(Alignment.End)) {
                    Text("添加", color = MaterialTheme.colorScheme.onSurface)
                }
            }
        }
        items(diaries.sortedByDescending { it.createdAt }) { d ->
            // 用户写的记为「我」；AI 写的按 authorId 找角色名
            val who = if (d.author == "user") "我" else characters.firstOrNull { it.id == d.authorId }?.name ?: "AI"
            GlassCard(backdrop, Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.date, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(who, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                    }
                    Spacer(Modifier.width(8.dp))
                    GlassIconButton(backdrop, iconDelete, "删除日记", { onDelete(d.id) }, size = 36.dp)
                }
                Spacer(Modifier.height(8.dp))
                Text(d.content, color = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}
