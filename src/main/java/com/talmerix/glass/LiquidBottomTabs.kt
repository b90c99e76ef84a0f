package com.talmerix.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.talmerix.ui.TabItem
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.liquidGlass
import com.talmerix.ui.icons.iconChat

/** The app's glass bottom tab bar: one tab per item, the selected one in the accent colour. */
@Composable
internal fun LiquidBottomTabs(
    tab: Int,
    onTabSelected: (Int) -> Unit,
    backdrop: Backdrop,
    modifier: Modifier,
    items: List<TabItem>,
) {
    Row(
        modifier
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .fillMaxWidth()
            .height(64.dp)
            .liquidGlass(backdrop, shape = { CircleShape }, tint = Glass.barTint())
            .padding(4.dp),
    ) {
        items.forEachIndexed { index, item ->
            val selected = index == tab
            val color = if (selected) Glass.accent else MaterialTheme.colorScheme.onSurfaceVariant
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(if (selected) Glass.accent.copy(alpha = 0.16f) else Color.Transparent)
                    .selectable(selected, role = Role.Tab, onClick = { onTabSelected(index) }),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(item.icon, null, Modifier.size(22.dp), tint = color)
                Text(item.label, style = MaterialTheme.typography.labelSmall, color = color)
            }
        }
    }
}

/** The tab bar shrunk to a small glass pill; tapping it brings the bar back on the chat tab. */
@Composable
fun LiquidMinimizedNavToggle(backdrop: Backdrop, onTabSelected: (Int) -> Unit) {
    Box(
        Modifier
            .navigationBarsPadding()
            .padding(12.dp)
            .size(width = 72.dp, height = 36.dp)
            .liquidGlass(backdrop, shape = { CircleShape }, tint = Glass.barTint())
            .clickable { onTabSelected(0) },
        contentAlignment = Alignment.Center,
    ) {
        Icon(iconChat, "展开导航", Modifier.size(18.dp), tint = Glass.accent)
    }
}
