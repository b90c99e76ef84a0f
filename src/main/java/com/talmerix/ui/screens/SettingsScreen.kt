/*
 * Builds the settings screen as a scrolling column of glass cards: wallpaper, theme mode, AI
 * service, glass tuning, a compatibility notice and an about card. Wallpaper and theme choices go
 * straight to the caller's callbacks. The three AI service fields live in local state, and every
 * keystroke rebuilds a full ApiConfig from all three and passes it up. The test button launches
 * settingsTestConnection in this screen's coroutine scope; the function reads the field states and
 * writes back a result text and a busy flag. The tuning card opens a playground drawn over the
 * column, and it stays until it is closed or back is pressed.
 */
package com.talmerix.ui.screens

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.talmerix.data.ApiConfig
import com.talmerix.data.ChatApi
import com.talmerix.data.GlassParams
import com.talmerix.glass.LiquidButton
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.GlassCard
import com.talmerix.ui.components.rememberImagePicker
import com.talmerix.ui.icons.iconChevronRight
import com.talmerix.ui.icons.iconPalette
import com.talmerix.ui.icons.iconWarning
import com.talmerix.ui.theme.ThemeMode
import kotlinx.coroutines.launch

/**
 * 设置页：壁纸（渐变预设或本地图片）、主题模式、AI 服务（输入即保存，可测试连接）、
 * 玻璃效果调参入口，以及兼容性声明与关于。
 */
@Composable
fun SettingsScreen(
    backdrop: Backdrop,
    wallpaper: Wallpaper,
    onWallpaperChange: (Wallpaper) -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    api: ApiConfig,
    onApiChange: (ApiConfig) -> Unit,
    glassParams: GlassParams,
    onGlassParamsChange: (GlassParams) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the composition, so a running connection test is cancelled when the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    // The field is seeded from api only when first composed. After that, typing changes it, and
    // the config passed up is rebuilt from these three states.
    val baseUrl = remember { mutableStateOf(api.baseUrl) }
    val apiKey = remember { mutableStateOf(api.apiKey) }
    val model = remember { mutableStateOf(api.model) }
    // An empty string means there is no result yet, and the result line is not shown.
    val testResult = remember { mutableStateOf("") }
    // This flag is true from the tap until settingsTestConnection finishes; it blocks a second
    // test and switches the button label.
    val testing = remember { mutableStateOf(false) }
    var showPlayground by remember { mutableStateOf(false) }
    // A null path leaves the wallpaper as it was. Any other path becomes a Local wallpaper.
    val pickWallpaper = rememberImagePicker { path -> if (path != null) onWallpaperChange(Wallpaper.Local(path)) }
    // 每次输入都写回 AppState
    val onApiField = { field: MutableState<String>, value: String ->
        field.value = value
        onApiChange(ApiConfig(baseUrl.value, apiKey.value, model.value))
    }

    // The Box lets the playground be drawn on top of the scrolling column instead of after it.
    Box(modifier) {
        // statusBarsPadding comes after verticalScroll, so the status bar inset is part of the
        // scrolled content and scrolls away with the title.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The title is fixed white, unlike the card texts, so it does not change with the
            // theme mode.
            Text("设置", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Color.White)
            GlassCard(backdrop, Modifier.fillMaxWidth()) {
                Text("壁纸", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // There is one swatch per preset, and its index is its identity. Swatch i is
                    // marked selected when the current wallpaper == Gradient(i); for example,
                    // preset 2 is selected for Gradient(2).
                    Wallpaper.presets.forEachIndexed { i, colors ->
                        val selected = wallpaper == Wallpaper.Gradient(i)
                        // The selected swatch gets a 2 dp accent border and the rest get a 0.5 dp
                        // white one. The description counts from 1, so index 0 is announced as
                        // gradient 1.
                        Box(
                            Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Brush.linearGradient(colors))
                                .border(if (selected) 2.dp else 0.5.dp, if (selected) Glass.accent else Color.White, RoundedCornerShape(12.dp))
                                .selectable(selected) { onWallpaperChange(Wallpaper.Gradient(i)) }
                                .semantics { contentDescription = "渐变 ${i + 1}" },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The same button serves both the first choice and a re-pick. Its label only
                // reflects whether the current wallpaper is a Local one.
                LiquidButton(onClick = pickWallpaper, backdrop = backdrop) {
                    Text(if (wallpaper is Wallpaper.Local) "本地图片（已选）· 重新选择" else "选择本地图片")
                }
            }
            GlassCard(backdrop, Modifier.fillMaxWidth()) {
                Text("主题", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // There is one chip per ThemeMode entry, in declaration order. The when
                    // expression has to stay exhaustive, so a new entry needs a label here or this
                    // line stops compiling.
                    ThemeMode.entries.forEach { mode ->
                        FilterChip(
                            selected = mode == themeMode,
                            onClick = { onThemeModeChange(mode) },
                            label = { Text(when (mode) { ThemeMode.System -> "跟随系统"; ThemeMode.Light -> "浅色"; ThemeMode.Dark -> "深色" }) },
                        )
                    }
                }
            }
            GlassCard(backdrop, Modifier.fillMaxWidth()) {
                Text("AI 服务", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // onApiField sets the field's state before building the config, so the new text is
                // already included. For example, typing into the model field sends the current URL
                // and key together with the new model name.
                OutlinedTextField(baseUrl.value, { onApiField(baseUrl, it) }, Modifier.fillMaxWidth(), label = { Text("API URL") }, singleLine = true)
                OutlinedTextField(
                    apiKey.value, { onApiField(apiKey, it) }, Modifier.fillMaxWidth(), label = { Text("API Key") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(model.value, { onApiField(model, it) }, Modifier.fillMaxWidth(), label = { Text("模型名") }, singleLine = true)
                Spacer(Modifier.height(10.dp))
                // A tap while testing is true does nothing, so at most one test runs at a time.
                LiquidButton(
                    onClick = {
                        if (!testing.value) {
                            // This is set before launching, so the label switches at once and
                            // further taps are ignored even before the coroutine starts.
                            testing.value = true
                            // Clears the previous result, which also hides the result line until
                            // the new text arrives.
                            testResult.value = ""
                            // The state holders themselves are passed, not their values. The
                            // function reads the current fields and writes the result and the busy
                            // flag back into this screen's state.
                            scope.launch { settingsTestConnection(baseUrl, apiKey, model, testResult, testing) }
                        }
                    },
                    backdrop = backdrop,
                ) { Text(if (testing.value) "测试中…" else "测试连接") }
                // The line shows the check or cross text written by settingsTestConnection, and it
                // is hidden while the result is empty.
                if (testResult.value.isNotEmpty()) Text(testResult.value, style = MaterialTheme.typography.bodySmall)
            }
            // This is the only card with an onClick. It sets showPlayground, which composes the
            // playground below.
            GlassCard(backdrop, Modifier.fillMaxWidth(), onClick = { showPlayground = true }, content = SettingsScreenComposables.settingsRowItem)
            GlassCard(backdrop, Modifier.fillMaxWidth(), content = SettingsScreenComposables.compatibilityNoticeItem)
            GlassCard(backdrop, Modifier.fillMaxWidth(), content = SettingsScreenComposables.aboutItem)
        }
        // The playground comes after the column inside the Box, so it is drawn above the cards.
        if (showPlayground) {
            // The back handler exists only while the playground is composed. It closes the
            // playground, and at other times back is left to the rest of the app.
            BackHandler { showPlayground = false }
            // Parameter edits go straight to onGlassParamsChange. The close action and back both
            // clear the same flag.
            GlassPlayground(backdrop, glassParams, onGlassParamsChange, onClose = { showPlayground = false })
        }
    }
}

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
            // The trailing chevron is dimmed with onSurfaceVariant, the same colour as the
            // subtitle.
            Icon(iconChevronRight, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    /**
     * Top alignment keeps the warning icon level with the first line when the long notice wraps
     * onto several lines.
     */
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
            // Three literals are joined into one text with no line breaks, so where it wraps
            // depends only on the card width.
            Text(
                "兼容性声明：液态玻璃效果基于 AGSL Shader（Android 13+ / API 33+）。" +
                    "在 Android 12 及以下的设备上，液态玻璃可能退化为透明或简化显示，" +
                    "属正常现象，不影响功能使用。",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * This card holds fixed texts only and reads no state, so it never changes after it is first
     * drawn.
     */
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

// 测试连接，写回结果文本，并结束 testing 状态
suspend fun settingsTestConnection(
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    model: MutableState<String>,
    testResult: MutableState<String>,
    testing: MutableState<Boolean>,
) {
    // Trimmed so stray whitespace from the text fields never reaches the request.
    val config = ApiConfig(
        baseUrl = baseUrl.value.trim(),
        apiKey = apiKey.value.trim(),
        model = model.value.trim(),
    )
    // Suspends until the test finishes. Success is shown after a check mark and failure after a
    // cross.
    val result = ChatApi.testConnection(config)
    // A failure without a message falls back to the default text.
    testResult.value =
        result.fold(
            onSuccess = { "✓ $it" },
            onFailure = { "✗ ${it.message ?: "连接失败"}" }
        )
    // Cleared only after testResult is set, so the result is shown before testing ends.
    testing.value = false
}
