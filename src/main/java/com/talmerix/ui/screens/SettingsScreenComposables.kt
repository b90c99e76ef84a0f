package com.talmerix.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talmerix.ui.components.Glass
import com.talmerix.ui.icons.iconChevronRight
import com.talmerix.ui.icons.iconPalette
import com.talmerix.ui.icons.iconWarning

/**
 * Static content lambdas for the glass cards of the settings screen.
 */
internal object SettingsScreenComposables {

    /**
     * Defined as vals on an object, so every card that uses this content shares one lambda
     * instance.
     */
    val settingsRowItem: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(iconPalette, null, modifier = Modifier.size(22.dp), tint = Glass.accent)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the width left between the two icons, so a long
            // subtitle wraps and the chevron stays at the end edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "玻璃效果实时调参",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Chosen at runtime: API 31 (VERSION_CODES.S) and above gets the live-tuning hint,
                // and older devices get the notice that tuning has no effect.
                Text(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        "官方 LiquidSlider 滑块 · 预览实时变化，参数应用到全 App"
                    } else {
                        "当前设备低于 Android 12：液态玻璃不可用（透明），调参不会生效"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(iconChevronRight, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    val compatibilityNoticeItem: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.Top) {
            // The tint is a fixed opaque color, so it does not follow the theme's color scheme.
            Icon(
                iconWarning,
                null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFE8A13D),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "兼容性声明：液态玻璃效果基于 AGSL Shader（Android 13+ / API 33+）。" +
                    "在 Android 12 及以下的设备上，液态玻璃可能退化为透明或简化显示，" +
                    "属正常现象，不影响功能使用。",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    val aboutItem: @Composable ColumnScope.() -> Unit = {
        Text(
            "开源项目：Backdrop（AndroidLiquidGlass）",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "github.com/Kyant0/AndroidLiquidGlass\n坐标：io.github.kyant0:backdrop",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "灵伴 TalmeRix · v1.0.0 完整版",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
