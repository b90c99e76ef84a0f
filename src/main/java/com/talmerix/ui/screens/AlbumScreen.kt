package com.talmerix.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.talmerix.data.AlbumEntry
import com.talmerix.glass.LiquidButton
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.GlassPage
import com.talmerix.ui.components.GlassIconButton
import com.talmerix.ui.icons.iconBack
import com.talmerix.ui.icons.iconDelete

/** 角色相册：本地图片网格，AI 找图，逐张移除。 */
@Composable
fun AlbumScreen(
    backdrop: Backdrop,
    character: CharacterUi,
    albumEntries: List<AlbumEntry>,
    aiFinding: Boolean,
    onAiFindImages: () -> Unit,
    onRemoveFromAlbum: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassPage(backdrop, modifier) { Column(Modifier.fillMaxSize().padding(16.dp)) {
        PageHeader(backdrop, "${character.name}的相册", onClose, if (aiFinding) "找图中…" else "AI 找图", onAiFindImages)
        if (albumEntries.isEmpty()) {
            Text(
                "相册还是空的",
                Modifier.padding(top = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        LazyVerticalGrid(
            GridCells.Adaptive(140.dp),
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(albumEntries) { e ->
                Box(Modifier.aspectRatio(1f).clip(RoundedCornerShape(16.dp))) {
                    LocalImage(e.path, Modifier.fillMaxSize())
                    GlassIconButton(
                        backdrop, iconDelete, "移除", { onRemoveFromAlbum(e.id) },
                        Modifier.align(Alignment.TopEnd).padding(6.dp), 36.dp,
                    )
                }
            }
        }
    } }
}

/**
 * 全屏页的标题行：返回、标题，以及右侧一个玻璃按钮。
 */
@Composable
internal fun PageHeader(backdrop: Backdrop, title: String, onBack: () -> Unit, actionLabel: String, onAction: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        GlassIconButton(backdrop, iconBack, "返回", onBack)
        Spacer(Modifier.width(12.dp))
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        LiquidButton(onAction, backdrop, tint = Glass.accent.copy(alpha = 0.35f)) {
            Text(actionLabel, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/** 本地图片文件，裁成 [modifier] 的大小；每个路径只解码一次，文件缺失时不画。 */
@Composable
internal fun LocalImage(path: String, modifier: Modifier) {
    val bitmap = remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }
    if (bitmap != null) Image(bitmap, null, modifier, contentScale = ContentScale.Crop)
}
