package com.talmerix.data

import com.talmerix.ui.screens.CharacterUi
import com.talmerix.ui.screens.ChatMsgUi
import com.talmerix.ui.screens.Wallpaper
import kotlinx.serialization.Serializable

/** The whole persisted app state. */
@Serializable
data class AppState(
    val characters: List<CharacterUi> = emptyList(),
    val messages: Map<String, List<ChatMsgUi>> = emptyMap(),
    val wallpaper: Wallpaper = Wallpaper.Gradient(0),
    val themeMode: String = "System",
    val api: ApiConfig = ApiConfig(),
    val seeded: Boolean = false,
    // 液态玻璃参数
    val glass: GlassParams = GlassParams(),
    val diaries: List<DiaryEntry> = emptyList(),
    // 相册
    val albums: Map<String, List<AlbumEntry>> = emptyMap(),
    // 朋友圈是全局的，不随角色分
    val moments: List<MomentEntry> = emptyList(),
    val conversations: Map<String, List<Conversation>> = emptyMap(),
    val activeConv: Map<String, String> = emptyMap(),
)
