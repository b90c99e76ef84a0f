/*
 * Loads the stored AppState at startup, saves it after every change, picks the theme, and draws a
 * tabbed shell with sliding overlays above a wallpaper that also feeds the glass backdrop. The
 * inner TalmeRixApp keeps every UI flag in its own MutableState and passes these holders to plain
 * helper functions. Those helpers replace the whole AppState with copy(), so every change goes
 * through one holder and reaches the save effect. Chat sends stream a reply into a transient
 * StreamingSession, then commit it to the active conversation. Diary, moments, comments and album
 * images call ChatApi or a loopback image endpoint, each behind a busy flag that blocks a second
 * start.
 */
package com.talmerix.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.talmerix.MusicServer
import com.talmerix.data.AlbumEntry
import com.talmerix.data.AppState
import com.talmerix.data.AppStore
import com.talmerix.data.ChatApi
import com.talmerix.data.ChatMessage
import com.talmerix.data.Conversation
import com.talmerix.data.DiaryEntry
import com.talmerix.data.GlassParams
import com.talmerix.data.MomentComment
import com.talmerix.data.MomentEntry
import com.talmerix.glass.LiquidBottomTabs
import com.talmerix.glass.LiquidMinimizedNavToggle
import com.talmerix.ui.components.AvatarView
import com.talmerix.ui.components.Glass
import com.talmerix.ui.components.GlassIconButton
import com.talmerix.ui.components.LocalGlassParams
import com.talmerix.ui.components.rememberImagePicker
import com.talmerix.ui.icons.iconChat
import com.talmerix.ui.icons.iconDiary
import com.talmerix.ui.icons.iconPerson
import com.talmerix.ui.icons.iconPlus
import com.talmerix.ui.icons.iconSettings
import com.talmerix.ui.screens.AlbumScreen
import com.talmerix.ui.screens.CharacterEditor
import com.talmerix.ui.screens.CharacterUi
import com.talmerix.ui.screens.CharactersScreen
import com.talmerix.ui.screens.ChatMsgUi
import com.talmerix.ui.screens.ChatScreen
import com.talmerix.ui.screens.ConversationPanel
import com.talmerix.ui.screens.DiaryScreen
import com.talmerix.ui.screens.MomentsScreen
import com.talmerix.ui.screens.ProfileDetailPage
import com.talmerix.ui.screens.SettingsScreen
import com.talmerix.ui.screens.TogetherWebView
import com.talmerix.ui.screens.Wallpaper
import com.talmerix.ui.theme.TalmeRixTheme
import com.talmerix.ui.theme.ThemeMode
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// App root: the tab list, the app state that is loaded and saved, and the theme choice.
private val TAB_ITEMS = listOf(
    TabItem("聊天", iconChat),
    TabItem("伴侣", iconPerson),
    TabItem("日记", iconDiary),
    TabItem("设置", iconSettings)
)

/**
 * Outer entry point. The AppState holder lives in remember, not rememberSaveable, so AppStore
 * loads it again whenever this composition is recreated. It is passed down as the holder itself,
 * so descendants can replace the state as well as read it.
 */
@Composable
fun TalmeRixApp() {
    // The application context outlives any Activity, so AppStore and the file and network helpers
    // that receive it never keep a finished Activity alive.
    val context = LocalContext.current.applicationContext
    // 启动时从本地载入应用状态
    val appStateHolder = remember {
        // Because it sits inside remember, AppStore.load runs once per composition, synchronously
        // on the thread doing the composition.
        mutableStateOf(AppStore.load(context))
    }
    val appState by appStateHolder

    // 状态变化后保存
    LaunchedEffect(appState) {
        // The effect restarts whenever its key changes and cancels the previous run, so save
        // always receives the latest state. It also runs once at startup with the state just
        // loaded.
        AppStore.save(context, appState)
    }

    // The mode is stored as an enum name string. valueOf is case-sensitive and throws for unknown
    // names, so "Dark" gives Dark, while "dark", "" or a name no longer in the enum fall back to
    // System.
    val themeModeEnum = runCatching {
        ThemeMode.valueOf(appState.themeMode)
    }.getOrDefault(ThemeMode.System)

    // Only System follows the device; isSystemInDarkTheme tracks the current configuration, so
    // switching the system setting recomposes into the matching theme.
    val darkTheme = when (themeModeEnum) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Dark -> true
        ThemeMode.Light -> false
    }

    // Passes the holder rather than its value, so the inner shell can both read the state and
    // replace all of it.
    TalmeRixTheme(darkTheme = darkTheme) {
        TalmeRixApp(appStateHolder, themeModeEnum, context)
    }
}

/**
 * Inner shell. It keeps each screen flag in its own MutableState, works out the current character
 * and its active conversation from AppState on every recomposition, and stacks all panels in one
 * Box. With no characters at all it returns before drawing anything, the wallpaper included.
 */
@Composable
fun TalmeRixApp(
    appState: MutableState<AppState>,
    themeMode: ThemeMode,
    appContext: Context,
) {
    // WallpaperLayer records into this same backdrop through layerBackdrop, and the tabs, overlays
    // and editor read from it, so every glass surface refracts the same wallpaper.
    val backdrop = rememberLayerBackdrop()                   // 壁纸层作背景源，供玻璃折射
    // Survives configuration changes. The values 0 to 3 follow the order of TAB_ITEMS and the
    // branches in animatedContentBody.
    val tab = rememberSaveable { mutableStateOf(0) }
    // A non-null value opens CharacterEditor with it as the initial data; saving or dismissing
    // sets it back to null.
    val editing = remember { mutableStateOf<CharacterUi?>(null) }
    // Holds the character that waits for delete confirmation. The dialog appears only while this
    // still matches a character in the list.
    val confirmDelete = remember { mutableStateOf<CharacterUi?>(null) }
    // Non-null while a reply is being produced. charId ties the session to one character, and text
    // collects streamed deltas until send or regenerate clears it.
    val streaming = remember { mutableStateOf<StreamingSession?>(null) }
    // Message shown by ChatScreen. Helpers set it when the AI service is not configured or a call
    // fails, and send and regenerate clear it before each request.
    val apiNotice = remember { mutableStateOf<String?>(null) }
    // 当前聊天的角色 id；找不到对应角色时退回第一个角色。
    val chatCharacterId = rememberSaveable { mutableStateOf<String?>(null) }
    // Coroutines started from this scope are cancelled when this composable leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // 本地先持有一份可变副本，使调节参数时全局毛玻璃实时生效，并在变化后写回 AppState
    val glassParams = remember { mutableStateOf(appState.value.glass) }
    val params = glassParams.value
    // Keyed on the params value, so syncGlassParams writes it back once it has settled after each
    // change.
    LaunchedEffect(params) {
        syncGlassParams(glassParams, appState)
    }

    val characters = appState.value.characters
    // The saved chat character id is tried first, then the first character, so an id that points
    // to a deleted character quietly switches the chat to the first one. With an empty list the
    // function returns, and nothing below is composed, not even the wallpaper.
    val current = characters.firstOrNull { it.id == chatCharacterId.value }
        ?: characters.firstOrNull()
        ?: return
    val convs = appState.value.conversations[current.id].orEmpty()
    // The active id falls back from the stored entry to the first conversation, then to
    // DEFAULT_CONV. Example: for a character with no conversations this yields "conv_default", no
    // conversation matches, and the messages come from the older per-character messages map.
    val activeConvId = appState.value.activeConv[current.id] ?: convs.firstOrNull()?.id ?: DEFAULT_CONV
    val messages = convs.firstOrNull { it.id == activeConvId }?.messages
        ?: appState.value.messages[current.id].orEmpty()
    // True only when the running session belongs to the character on screen; a session for another
    // character leaves this false.
    val isStreaming = streaming.value?.charId == current.id
    val showTogether = rememberSaveable { mutableStateOf(false) }  // 「一起」聊天页是否显示
    val navMinimized = remember { mutableStateOf(false) }          // 导航是否收起
    val aiWritingDiary = remember { mutableStateOf(false) }        // AI 写日记中
    val showProfile = remember { mutableStateOf<CharacterUi?>(null) }  // 个人资料详情页：null 为关闭
    val showAlbum = remember { mutableStateOf(false) }             // 相册
    val showMoments = remember { mutableStateOf(false) }           // 朋友圈
    val aiFinding = remember { mutableStateOf(false) }             // AI 查找中
    val momentBusy = remember { mutableStateOf(false) }            // AI 发朋友圈生成中
    val commentBusy = remember { mutableStateOf(false) }           // AI 对朋友圈评论生成中
    val pendingMomentImage = remember { mutableStateOf<String?>(null) } // 发朋友圈时要附带的图片
    // A cancelled pick delivers null and keeps whatever image was pending before.
    val pickMomentImage = rememberImagePicker { path -> if (path != null) pendingMomentImage.value = path }
    val showConvs = remember { mutableStateOf(false) }             // 角色的对话列表 sheet
    // 旧数据迁移只在启动时运行一次
    LaunchedEffect(Unit) { migrateConversations(appState) }
    // 图片下载：连接 12s / 单次读 30s
    val imageHttp = remember {
        // Kept in remembered state and never reassigned here, so every image search and download
        // shares one client and its connection pool. The timeouts limit the connect step and each
        // single read, not the whole transfer.
        mutableStateOf(
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        )
    }

    // Children draw in the order they are declared: the wallpaper, then the two main panels, then
    // navigation, the conversation sheet, the profile, the album and moments, with the character
    // editor and delete dialog last and therefore on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // 背景层（壁纸），同时作为玻璃折射的背景源
        WallpaperLayer(
            modifier = Modifier.fillMaxSize().layerBackdrop(backdrop),
            wallpaper = appState.value.wallpaper,
        )

        // Because params is provided here, every glass component below reads the local copy. A
        // slider in settings therefore recomposes all of them at once, before the value reaches
        // AppState.
        CompositionLocalProvider(LocalGlassParams provides params) {  // 全局毛玻璃参数，params 变化自动重建
            // ── 「一起」聊天：从下方滑入，向下滑出 ──
            AnimatedVisibility(
                visible = showTogether.value,
                modifier = Modifier.fillMaxSize(),
                enter = slideInVertically(tween(320)) { it } + fadeIn(tween(320)),
                exit  = slideOutVertically(tween(300)) { it } + fadeOut(tween(300)),
            ) {
                // Shown in place of the main UI. Both AnimatedVisibility blocks read the same
                // showTogether flag with opposite visibility, so one enters as the other leaves.
                TogetherPanel(
                    current = current,
                    showTogether = showTogether,
                    appState = appState,
                )
            }

            // main UI：仅在不显示「一起」时可见，从上方滑入，向上滑出
            AnimatedVisibility(
                visible = !showTogether.value,
                modifier = Modifier.fillMaxSize(),
                enter = slideInVertically(tween(320)) { -it } + fadeIn(tween(320)),
                exit  = slideOutVertically(tween(300)) { -it } + fadeOut(tween(300)),
            ) {
                // The tab content reserves 88 dp at the bottom so the navigation bar does not
                // cover it.
                Box(modifier = Modifier.fillMaxSize()) {
                    // 标签页内容，底部为导航留出位置
                    AnimatedContent(tab.value, Modifier.fillMaxSize().padding(bottom = 88.dp)) { t ->
                        animatedContentBody(
                            backdrop = backdrop,
                            current = current,
                            messages = messages,
                            isStreaming = isStreaming,
                            scope = scope,
                            activeConvId = activeConvId,
                            showTogether = showTogether,
                            characters = characters,
                            themeMode = themeMode,
                            streaming = streaming,
                            apiNotice = apiNotice,
                            appState = appState,
                            navMinimized = navMinimized,
                            showConvs = showConvs,
                            chatCharacterId = chatCharacterId,
                            tab = tab,
                            showProfile = showProfile,
                            editing = editing,
                            confirmDelete = confirmDelete,
                            aiWritingDiary = aiWritingDiary,
                            glassParams = glassParams,
                            t = t,
                        )
                    }
                    // 两种导航在合成里均保持活着，由「缩到底部中间」驱动切换
                    AnimatedVisibility(visible = !navMinimized.value, modifier = Modifier.align(Alignment.BottomCenter)) {
                        // Picking a tab also clears navMinimized, so the full bar stays visible
                        // after a switch.
                        LiquidBottomTabs(
                            tab = tab.value,
                            onTabSelected = { navMinimized.value = false; tab.value = it },
                            backdrop = backdrop,
                            modifier = Modifier,
                            items = TAB_ITEMS,
                        )
                    }
                    AnimatedVisibility(visible = navMinimized.value, modifier = Modifier.align(Alignment.BottomCenter)) {
                        // The compact toggle also offers tab selection; picking a tab brings back
                        // the full bar through the same navMinimized reset.
                        LiquidMinimizedNavToggle(
                            backdrop = backdrop,
                            onTabSelected = { navMinimized.value = false; tab.value = it },
                        )
                    }

                    // ── 对话列表：返回键关闭 ──
                    if (showConvs.value) BackHandler { showConvs.value = false }
                    // Slides in from the bottom. The BackHandler above is registered only while
                    // the sheet is visible.
                    AnimatedVisibility(
                        visible = showConvs.value,
                        enter = slideInVertically(tween(320)) { it } + fadeIn(tween(260)),
                        exit  = slideOutVertically(tween(320)) { it } + fadeOut(tween(200)),
                    ) {
                        // Lists, creates, renames, deletes and switches the conversations of the
                        // character currently shown in chat.
                        ConversationOverlay(
                            backdrop = backdrop,
                            current = current,
                            appState = appState,
                            showConvs = showConvs,
                            navMinimized = navMinimized,
                        )
                    }

                    // ── 个人资料详情页：全屏毛玻璃，返回键或 onDismiss 关闭 ──
                    if (showProfile.value != null) BackHandler { showProfile.value = null }
                    // Opens for whichever character is stored in showProfile. This can differ from
                    // the chat character, because the characters tab can open any card.
                    AnimatedVisibility(
                        visible = showProfile.value != null,
                        enter = slideInVertically(tween(320)) { it } + fadeIn(tween(260)),
                        exit  = slideOutVertically(tween(320)) { it } + fadeOut(tween(200)),
                    ) {
                        // let gives ProfileDetailPage a non-null character. Edit and delete close
                        // the profile first, then open the editor or the confirmation dialog.
                        showProfile.value?.let { p ->
                            ProfileDetailPage(
                                backdrop = backdrop,
                                character = p,
                                onEdit = { editCharacter(p, showProfile, editing) },
                                onDelete = { confirmDeleteCharacter(p, showProfile, confirmDelete) },
                                onOpenAlbum = { showAlbum.value = true },
                                onOpenMoments = { showMoments.value = true },
                                onDismiss = { showProfile.value = null },
                            )
                        }
                    }

                    // ── 全屏页面（相册 / 朋友圈），返回键关闭 ──
                    if (showAlbum.value) BackHandler { showAlbum.value = false }
                    // Slides in from the right. The album content is tied to the character in
                    // showProfile, so it can only be reached from an open profile page.
                    AnimatedVisibility(
                        visible = showAlbum.value,
                        enter = slideInHorizontally(tween(320)) { it } + fadeIn(tween(260)),
                        exit  = slideOutHorizontally(tween(320)) { it } + fadeOut(tween(200)),
                    ) {
                        albumContent(
                            showProfile = showProfile,
                            backdrop = backdrop,
                            scope = scope,
                            appContext = appContext,
                            appState = appState,
                            aiFinding = aiFinding,
                            apiNotice = apiNotice,
                            imageHttp = imageHttp,
                            showAlbum = showAlbum,
                        )
                    }
                    // The moments page slides in from the left, the opposite side to the album.
                    if (showMoments.value) BackHandler { showMoments.value = false }
                    AnimatedVisibility(
                        visible = showMoments.value,
                        enter = slideInHorizontally(tween(320)) { -it } + fadeIn(tween(260)),
                        exit  = slideOutHorizontally(tween(320)) { -it } + fadeOut(tween(200)),
                    ) {
                        // Moments are shown for the chat character, not the profile character, and
                        // posting from here asks that character to comment.
                        momentsContent(
                            backdrop = backdrop,
                            current = current,
                            characters = characters,
                            pickMomentImage = pickMomentImage,
                            scope = scope,
                            appContext = appContext,
                            appState = appState,
                            momentBusy = momentBusy,
                            pendingMomentImage = pendingMomentImage,
                            commentBusy = commentBusy,
                            apiNotice = apiNotice,
                            imageHttp = imageHttp,
                            showMoments = showMoments,
                        )
                    }

                    // Drawn without animation above every overlay; back or dismiss clears editing
                    // and closes it.
                    editing.value?.let { initial ->
                        BackHandler { editing.value = null }
                        CharacterEditor(
                            backdrop = backdrop,
                            initial = initial,
                            onSave = { saveCharacter(characters, appState, editing, it) },
                            onDismiss = { editing.value = null },
                        )
                    }
                    if (confirmDelete.value != null) {
                        // The target is looked up by id in the current list, so the dialog shows
                        // the stored name. If the character is already gone, nothing is drawn.
                        val target = characters.firstOrNull { it.id == confirmDelete.value?.id }
                        if (target != null) {
                            AlertDialog(
                                onDismissRequest = { confirmDelete.value = null },
                                title = { Text("删除 ${target.name}？") },
                                text = { Text("将同时移除该角色的全部聊天记录。") },
                                confirmButton = {
                                    TextButton(onClick = {
                                        deleteCharacter(characters, target, appState, confirmDelete)
                                    }) { Text("删除", color = Color.Red) }
                                },
                                dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("取消") } },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Used when a character has no conversation yet. updateMessages and deleteConversation write the
 * same literal, so both must stay equal to this value.
 */
private const val DEFAULT_CONV = "conv_default"

/**
 * Each pair below only reads or writes the value of one MutableState, which lets plain helper
 * functions change UI state without Compose delegates.
 */
private fun getTab(tabState: MutableState<Int>) = tabState.value
private fun setTab(tabState: MutableState<Int>, tab: Int) { tabState.value = tab }

private fun getEditing(editingState: MutableState<CharacterUi?>) = editingState.value
private fun setEditing(editingState: MutableState<CharacterUi?>, ui: CharacterUi?) { editingState.value = ui }

private fun getConfirmDelete(confirmDeleteState: MutableState<CharacterUi?>) = confirmDeleteState.value
private fun setConfirmDelete(confirmDeleteState: MutableState<CharacterUi?>, ui: CharacterUi?) { confirmDeleteState.value = ui }

private fun getStreaming(streamingState: MutableState<StreamingSession?>) = streamingState.value
private fun setStreaming(streamingState: MutableState<StreamingSession?>, session: StreamingSession?) { streamingState.value = session }

private fun getApiNotice(apiNoticeState: MutableState<String?>) = apiNoticeState.value
private fun setApiNotice(apiNoticeState: MutableState<String?>, s: String?) { apiNoticeState.value = s }

private fun getChatCharacterId(chatCharacterIdState: MutableState<String?>) = chatCharacterIdState.value
private fun setChatCharacterId(chatCharacterIdState: MutableState<String?>, s: String?) { chatCharacterIdState.value = s }

fun getGlassParams(glassParamsState: MutableState<GlassParams>) = glassParamsState.value
private fun setGlassParams(glassParamsState: MutableState<GlassParams>, params: GlassParams) { glassParamsState.value = params }

private fun getShowTogether(showTogetherState: MutableState<Boolean>) = showTogetherState.value
private fun setShowTogether(showTogetherState: MutableState<Boolean>, b: Boolean) { showTogetherState.value = b }

private fun getNavMinimized(navMinimizedState: MutableState<Boolean>) = navMinimizedState.value
private fun setNavMinimized(navMinimizedState: MutableState<Boolean>, b: Boolean) { navMinimizedState.value = b }

private fun getAiWritingDiary(aiWritingDiaryState: MutableState<Boolean>) = aiWritingDiaryState.value
private fun setAiWritingDiary(aiWritingDiaryState: MutableState<Boolean>, b: Boolean) { aiWritingDiaryState.value = b }

private fun getShowProfile(showProfileState: MutableState<CharacterUi?>) = showProfileState.value
private fun setShowProfile(showProfileState: MutableState<CharacterUi?>, ui: CharacterUi?) { showProfileState.value = ui }

private fun getShowAlbum(showAlbumState: MutableState<Boolean>) = showAlbumState.value
private fun setShowAlbum(showAlbumState: MutableState<Boolean>, b: Boolean) { showAlbumState.value = b }

private fun getShowMoments(showMomentsState: MutableState<Boolean>) = showMomentsState.value
private fun setShowMoments(showMomentsState: MutableState<Boolean>, b: Boolean) { showMomentsState.value = b }

private fun getAiFinding(aiFindingState: MutableState<Boolean>) = aiFindingState.value
private fun setAiFinding(aiFindingState: MutableState<Boolean>, b: Boolean) { aiFindingState.value = b }

private fun getMomentBusy(momentBusyState: MutableState<Boolean>) = momentBusyState.value
private fun setMomentBusy(momentBusyState: MutableState<Boolean>, b: Boolean) { momentBusyState.value = b }

private fun getCommentBusy(commentBusyState: MutableState<Boolean>) = commentBusyState.value
private fun setCommentBusy(commentBusyState: MutableState<Boolean>, b: Boolean) { commentBusyState.value = b }

private fun getPendingMomentImage(pendingMomentImageState: MutableState<String?>) = pendingMomentImageState.value
private fun setPendingMomentImage(pendingMomentImageState: MutableState<String?>, s: String?) { pendingMomentImageState.value = s }

/**
 * Every AppState change in this file replaces the whole object. Calling getAppState again before
 * each copy picks up any writes made since the caller started.
 */
private fun getAppState(appState: MutableState<AppState>) = appState.value
private fun setAppState(appState: MutableState<AppState>, state: AppState) { appState.value = state }

private fun getImageHttp(imageHttp: MutableState<OkHttpClient>) = imageHttp.value

private fun getShowConvs(showConvsState: MutableState<Boolean>) = showConvsState.value
private fun setShowConvs(showConvsState: MutableState<Boolean>, b: Boolean) { showConvsState.value = b }

/**
 * Writes newList as the full message list of the character's active conversation. The first time a
 * character gets messages, a conversation with id conv_default and title 聊天 is created and made
 * active. Example: sending "hi" to a character with no conversations stores one conversation
 * holding [hi] and sets activeConv to conv_default.
 */
private fun updateMessages(appState: MutableState<AppState>, charId: String, newList: List<ChatMsgUi>) {
    val now = System.currentTimeMillis()
    val convs = getAppState(appState).conversations[charId] ?: emptyList()
    // When convs is not empty, the fallback makes activeId non-null, so the first branch runs
    // exactly when the character has no conversations.
    val activeId = getAppState(appState).activeConv[charId] ?: convs.firstOrNull()?.id
    if (convs.isEmpty() || activeId == null) {
        // No conversations yet, create one
        val conv = Conversation(
            id = "conv_default",
            title = "聊天",
            messages = newList,
            createdAt = now,
            updatedAt = now,
        )
        // Adding a pair to a map replaces the entry for charId and keeps all other entries.
        setAppState(appState, getAppState(appState).copy(
            conversations = getAppState(appState).conversations + (charId to listOf(conv)),
            activeConv = getAppState(appState).activeConv + (charId to conv.id),
        ))
    } else {
        // Only the active conversation gets the new list and a fresh updatedAt; the others keep
        // their order and timestamps.
        val updated = convs.map { c ->
            if (c.id == activeId) c.copy(messages = newList, updatedAt = now) else c
        }
        setAppState(appState, getAppState(appState).copy(
            conversations = getAppState(appState).conversations + (charId to updated),
        ))
    }
}

/**
 * Creates an empty conversation titled 新对话, puts it at the head of the list, makes it active, then
 * closes the sheet and shows the full navigation. send later looks for this exact title to ask the
 * model for a real one.
 */
private fun newConversation(current: CharacterUi, appState: MutableState<AppState>, showConvs: MutableState<Boolean>, navMinimized: MutableState<Boolean>) {
    val now = System.currentTimeMillis()
    // The id is "conv" followed by the current time in milliseconds.
    val convId = "conv" + System.currentTimeMillis()
    val existing = getAppState(appState).conversations[current.id] ?: emptyList()
    val conv = Conversation(
        id = convId,
        title = """新对话""",
        messages = emptyList(),
        createdAt = now,
        updatedAt = now,
    )
    // Putting it first keeps the newest at the head, which is also the fallback when no active id
    // is stored.
    setAppState(appState, getAppState(appState).copy(
        conversations = getAppState(appState).conversations + (current.id to (listOf(conv) + existing)),
        activeConv = getAppState(appState).activeConv + (current.id to convId),
    ))
    setShowConvs(showConvs, false)
    setNavMinimized(navMinimized, false)
}

/**
 * Stores convId as the active conversation for the character, then closes the sheet and shows the
 * full navigation again.
 */
private fun switchConversation(current: CharacterUi, appState: MutableState<AppState>, showConvs: MutableState<Boolean>, navMinimized: MutableState<Boolean>, convId: String) {
    setAppState(appState, getAppState(appState).copy(
        activeConv = getAppState(appState).activeConv + (current.id to convId),
    ))
    setShowConvs(showConvs, false)
    setNavMinimized(navMinimized, false)
}

/**
 * Renames only the conversation with a matching id; an unknown id leaves the list as it was.
 */
private fun renameConversation(current: CharacterUi, appState: MutableState<AppState>, convId: String, name: String) {
    val convs = getAppState(appState).conversations[current.id] ?: emptyList()
    val updated = convs.map { c -> if (c.id == convId) c.copy(title = name) else c }
    setAppState(appState, getAppState(appState).copy(
        conversations = getAppState(appState).conversations + (current.id to updated),
    ))
}

/**
 * Removes convId from the character's list and repairs the active id. Example: with [A, B] and A
 * active, deleting A makes B active; deleting the last conversation stores conv_default, which
 * updateMessages creates fresh later. If no active id was stored, conv_default is stored too.
 */
private fun deleteConversation(current: CharacterUi, appState: MutableState<AppState>, convId: String) {
    val convs = getAppState(appState).conversations[current.id] ?: emptyList()
    val remaining = convs.filter { c -> c.id != convId }
    val activeId = getAppState(appState).activeConv[current.id]
    // Deleting the active conversation moves the selection to the first remaining one
    val newActive = if (activeId == convId) (remaining.firstOrNull()?.id ?: "conv_default") else activeId
    setAppState(appState, getAppState(appState).copy(
        conversations = getAppState(appState).conversations + (current.id to remaining),
        activeConv = getAppState(appState).activeConv + (current.id to (newActive ?: "conv_default")),
    ))
}

/** 让 AI 以当前角色的身份写今天的日记，写好后追加到日记列表 */
private fun aiWriteDiary(scope: CoroutineScope, appState: androidx.compose.runtime.MutableState<AppState>,
    apiNotice: androidx.compose.runtime.MutableState<String?>,
    aiWritingDiary: androidx.compose.runtime.MutableState<Boolean>,
    current: CharacterUi) {
    // The configuration is checked before the busy flag, so a tap without setup always shows the
    // notice. The flag is set before launching, so a second tap while writing returns at once.
    val cfg = getAppState(appState).api
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
        setApiNotice(apiNotice, "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名")
        return
    }
    if (getAiWritingDiary(aiWritingDiary)) return
    setAiWritingDiary(aiWritingDiary, true)
    scope.launch {
        // Locale.CHINA only affects formatting. The date comes from the device's default time zone
        // and is used both in the prompt and as the entry's date.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        val ui = current
        val sys = buildString {
            append("你是 AI 伴侣「${ui.name}」。")
            if (ui.tagline.isNotBlank()) append("人设：${ui.tagline}。")
            append("请以这个角色的身份写今天的日记：有生活细节和真实感，语气符合人设，" +
                "100~200 字，直接写正文，不要标题、不要日期前缀。")
        }
        val messages = listOf(ChatMessage("system", sys), ChatMessage("user", "请写今天的日记（日期：$today）"))
        // The third argument is 300, the same parameter other calls here pass by name as
        // timeoutSec. A success with blank text is treated as a failure and shows a notice instead
        // of adding an empty entry.
        ChatApi.chatOnce(cfg, messages, 300)
            .onSuccess { reply ->
                val text = reply.trim()
                if (text.isNotEmpty()) {
                    val diaries = getAppState(appState).diaries
                    // The diary list is read again after the request finishes, so entries added
                    // during the wait are kept. The new entry is tagged "ai" and uses the
                    // character's id as author.
                    setAppState(appState, getAppState(appState).copy(diaries = diaries + DiaryEntry(
                        "d${System.currentTimeMillis()}", today, text, "ai",
                        authorId = ui.id, createdAt = System.currentTimeMillis()
                    )))
                } else setApiNotice(apiNotice, "AI 写日记失败：模型未返回内容")
            }
            .onFailure { e -> setApiNotice(apiNotice, "AI 写日记失败：${e.message ?: "未知错误"}") }
        // Cleared after either outcome, which enables the button again.
        setAiWritingDiary(aiWritingDiary, false)
    }
}

/** 查朋友圈配图：按关键词找一张图 */
fun findMomentImage(imageHttp: androidx.compose.runtime.MutableState<OkHttpClient>, kw: String): String? {
    return runCatching {
        // The keyword is URL-encoded as UTF-8 and sent to the loopback endpoint at
        // MusicServer.port together with n=1.
        val url = "http://127.0.0.1:${MusicServer.port}/api/images?q=" +
            java.net.URLEncoder.encode(kw, "UTF-8") + "&n=1"
        val req = okhttp3.Request.Builder().url(url).build()
        imageHttp.value.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val json = org.json.JSONObject(resp.body?.string() ?: "{}")
            val list = json.optJSONArray("list") ?: org.json.JSONArray()
            if (list.length() == 0) null
            else list.getJSONObject(0).optString("url", "").ifBlank { null }
        }
    }.getOrNull()
}

/** 把图片下载到本地相册目录，返回本地文件绝对路径 */
fun downloadImage(imageHttp: androidx.compose.runtime.MutableState<OkHttpClient>, appContext: Context, url: String): String? {
    // Blocking, like findMomentImage. A non-2xx status or a missing or empty body gives null, and
    // any exception, including a failed file write, does the same through getOrNull.
    return runCatching {
        val req = okhttp3.Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36")
            .header("Referer", "https://duckduckgo.com/")
            .build()
        imageHttp.value.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val bytes = resp.body?.bytes() ?: return null
            if (bytes.isEmpty()) return null
            // The albums folder is created when needed. The file always gets a .jpg name based on
            // the current milliseconds, whatever the real image format is.
            val dir = File(appContext.filesDir, "albums").apply { mkdirs() }
            val f = File(dir, "img${System.currentTimeMillis()}.jpg")
            f.writeBytes(bytes)
            f.absolutePath
        }
    }.getOrNull()
}

private fun aiCommentMoment(
    current: CharacterUi,
    appState: MutableState<AppState>,
    commentBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    momentId: String,
) {
    // Returns quietly if the moment no longer exists. Unlike the other AI helpers, a missing
    // configuration or a failed request shows no notice here.
    val moment = getAppState(appState).moments.firstOrNull { it.id == momentId } ?: return
    val ui = current
    val cfg = getAppState(appState).api
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) return
    if (getCommentBusy(commentBusy)) return
    setCommentBusy(commentBusy, true)
    // The comment is written as the chat character, with 80 as the request's third argument.
    scope.launch {
        val prompt = listOf(
            ChatMessage("system", "你是「${ui.name}」。${ui.tagline} 请以这个角色的身份，评论这条朋友圈（一句话，简短自然，符合人设，直接输出评论内容）。"),
            ChatMessage("user", "朋友圈动态：${moment.authorName} 说：${moment.content}"),
        )
        val result = ChatApi.chatOnce(cfg, prompt, 80)
        // Only a non-blank trimmed reply is added. The moments list is read again at that point,
        // so a moment deleted during the wait gets no comment, and moments added in the meantime
        // are kept.
        result.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.let { line ->
            val updated = getAppState(appState).moments.map { m ->
                if (m.id == momentId) m.copy(
                    comments = m.comments + MomentComment("mc${System.currentTimeMillis()}", ui.id, ui.name, line, System.currentTimeMillis())
                ) else m
            }
            setAppState(appState, getAppState(appState).copy(moments = updated))
        }
        // Cleared whether or not a comment was added.
        setCommentBusy(commentBusy, false)
    }
}

private fun postMoment(
    appState: MutableState<AppState>,
    current: CharacterUi,
    scope: CoroutineScope,
    commentBusy: MutableState<Boolean>,
    content: String,
    imagePath: String?,
) {
    // User moments always use author id "user" and the name 我; a null imagePath gives an empty
    // imagePaths list.
    val id = "m${System.currentTimeMillis()}"
    val moment = MomentEntry(
        id = id,
        authorId = "user",
        authorName = "我",
        content = content,
        imagePaths = listOfNotNull(imagePath),
        createdAt = System.currentTimeMillis(),
    )
    setAppState(appState, getAppState(appState).copy(moments = getAppState(appState).moments + moment))
    // Posting at once asks the chat character to comment, so with AI configured each user post
    // gets one AI reply, unless a comment is already being generated.
    aiCommentMoment(current, appState, commentBusy, scope, id)
}

/** 为当前角色全屏显示 TogetherWebView，关闭时隐藏该面板。 */
@Composable
private fun AnimatedVisibilityScope.TogetherPanel(
    current: CharacterUi,
    showTogether: MutableState<Boolean>,
    appState: MutableState<AppState>,
) {
    // The lambdas are remembered so the web view gets stable instances. The first reads the API
    // config at call time, so later changes in settings are seen; the second hides this panel.
    TogetherWebView(
        current.name,
        remember { { getAppState(appState).api } },
        remember(showTogether) { { setShowTogether(showTogether, false) } },
        Modifier.fillMaxSize(),
    )
}

private fun send(
    isStreaming: Boolean,
    messages: List<ChatMsgUi>,
    current: CharacterUi,
    scope: CoroutineScope,
    appStateHolder: MutableState<AppState>,
    apiNoticeHolder: MutableState<String?>,
    streamingHolder: MutableState<StreamingSession?>,
    activeConvId: String,
    text: String, imageDataUrl: String? = null, attachmentName: String? = null, attachmentSize: Long = 0, attachmentPath: String? = null) {
    // The delegates write through: assigning apiNotice or streaming sets the holder, and each read
    // of appState sees the holder's current value, also later inside the coroutine.
    val appState by appStateHolder
    var apiNotice by apiNoticeHolder
    var streaming by streamingHolder
    // The flag comes from the caller; when it is true the call is dropped, the user's text
    // included.
    if (isStreaming) return
    // 文本类附件：读出文件内容，直接拼进消息
    val embeddedContent: String? = attachmentPath?.let { p ->
        runCatching {
            val f = File(p)
            val ext = f.extension.lowercase()
            if (ext in setOf("txt", "md", "json", "csv", "log", "kt", "java", "py", "html", "js", "ts", "css", "xml", "yml", "yaml", "sql", "sh", "ini", "conf")) {
                val content = f.readText(Charsets.UTF_8)
                // Example: a 45000-character file keeps its first 30000 characters, followed by
                // the truncation note.
                if (content.length > 30000) content.take(30000) + "\n……（文件较长，已截断）" else content
            } else null // 图片等二进制文件不读内容
        }.getOrNull()
    }
    // The file text is added in a fenced block after the user's text. This combined string is what
    // gets stored, so it stays in the history sent with later requests.
    val finalText = if (embeddedContent != null) {
        "$text\n（文件内容已自动读取，无需调用工具）：\n\n```\n$embeddedContent\n```"
    } else text
    // The id is "u" plus the current milliseconds; the attachment name, size and path are kept for
    // display.
    val user = ChatMsgUi("u" + System.currentTimeMillis(), finalText, true, imageDataUrl, attachmentName, attachmentSize, attachmentPath)
    val updated = messages + user
    // The user message is saved before the configuration check, so it stays in the conversation
    // even when no request is made.
    updateMessages(appStateHolder, current.id, updated)
    apiNotice = null
    val cfg = appState.api
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
        apiNotice = "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名"
        return
    }
    // Set before launching, so the next recomposition already reports isStreaming and blocks
    // another send.
    streaming = StreamingSession(current.id, "")
    scope.launch {
        // 有附件：走非流式 + 工具调用
        if (attachmentPath != null) {
            // With an attachment, no deltas arrive, so the session text stays empty and only
            // blocks further sends.
            // The attachment's own folder is the app's attachments folder, the only one read_file may read.
            val result = ChatApi.chatWithTools(cfg, buildApiMessages(current, updated), File(attachmentPath).parentFile, 400)
            // Cleared as soon as the tool call returns, before the reply is stored.
            streaming = null
            result.onSuccess { reply ->
                if (reply.isNotBlank()) {
                    // The reply is appended to the list captured at send time; blank replies are
                    // dropped without a notice.
                    updateMessages(appStateHolder, current.id, updated + ChatMsgUi("c" + System.currentTimeMillis(), reply, false))
                }
            }.onFailure { e -> apiNotice = "对话失败：${e.message ?: "未知错误"}" }
            return@launch
        }
        // The streaming path uses the same prompt builder, so only the last 40 messages are sent.
        val history = buildApiMessages(current, updated)
        // Each delta extends the session text, which ChatScreen shows as it grows. If the session
        // has already been cleared, the safe call keeps it null.
        val result = ChatApi.streamChat(cfg, history) { delta ->
            streaming = streaming?.copy(text = streaming!!.text + delta)
        }
        // The collected text has to be taken before clearing, because the session holds its only
        // copy.
        val resultText = streaming  // 先保存，再清除
        streaming = null
        result.onSuccess {
            // A success whose stream is empty or blank stores nothing.
            resultText?.text?.takeIf { it.isNotBlank() }?.let { resultText ->
                updateMessages(appStateHolder, current.id, updated + ChatMsgUi("c" + System.currentTimeMillis(), resultText, false))
                // AI 决定取名：检查当前对话是否是"新对话"
                val convs = appState.conversations[current.id] ?: emptyList()
                val conv = convs.firstOrNull { it.id == activeConvId }
                // Only conversations still titled 新对话 get a generated title; renamed ones are left
                // alone.
                if (conv?.title == "新对话") {
                    // 取用户发的第一条消息作为话题依据
                    val userMsg = updated.firstOrNull { it.fromUser }?.text ?: ""
                    // Runs in its own coroutine in the same scope, apart from the handling of this
                    // reply.
                    scope.launch {
                        requestConversationTitle(cfg, userMsg, current, appStateHolder, activeConvId)
                    }
                }
            }
        }.onFailure { e -> apiNotice = "对话失败：${e.message ?: "未知错误"}" }
    }
}

/**
 * Removes message msgId from the active conversation, or from the older per-character list, and
 * streams a new reply if the last remaining message is from the user. Example: removing c1 from
 * [u1, c1] leaves [u1] and asks again; removing u1 leaves [c1] and only deletes.
 */
private fun regenerate(
    isStreaming: Boolean,
    scope: CoroutineScope,
    appStateHolder: MutableState<AppState>,
    apiNoticeHolder: MutableState<String?>,
    streamingHolder: MutableState<StreamingSession?>,
    current: CharacterUi,
    charId: String,
    msgId: String,
) {
    val appState by appStateHolder
    var apiNotice by apiNoticeHolder
    var streaming by streamingHolder
    if (isStreaming) return
    val convs = appState.conversations[charId] ?: emptyList()
    val convId = appState.activeConv[charId] ?: convs.firstOrNull()?.id
    val activeConv = convs.firstOrNull { it.id == convId }
    // Same lookup order as the shell: the active id, then the first conversation, then the older
    // messages map.
    val msgsToUse = activeConv?.messages ?: appState.messages[charId] ?: emptyList()
    val finalMsgs = msgsToUse.filterNot { it.id == msgId }
    updateMessages(appStateHolder, charId, finalMsgs)
    // != true also covers an empty list, whose lastOrNull is null.
    if (finalMsgs.lastOrNull()?.fromUser != true) return
    apiNotice = null
    val cfg = appState.api
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
        apiNotice = "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名"
        return
    }
    streaming = StreamingSession(charId, "")
    scope.launch {
        val history = buildApiMessages(current, finalMsgs)
        val result = ChatApi.streamChat(cfg, history) { delta ->
            streaming = streaming?.copy(text = streaming!!.text + delta)
        }
        val resultText = streaming  // 先保存，再清除
        streaming = null
        result.onSuccess {
            resultText?.text?.takeIf { it.isNotBlank() }?.let { resultText ->
                updateMessages(appStateHolder, charId, finalMsgs + ChatMsgUi("c" + System.currentTimeMillis(), resultText, false))
            }
        }.onFailure { e -> apiNotice = "对话失败：${e.message ?: "未知错误"}" }
    }
}

/**
 * Adds a diary entry for today authored by "user", with no author id. Assigning through the
 * delegate replaces the holder's value.
 */
private fun addDiary(appStateHolder: MutableState<AppState>, content: String) {
    var appState by appStateHolder
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
    val d = DiaryEntry("d" + System.currentTimeMillis(), today, content, "user", createdAt = System.currentTimeMillis())
    appState = appState.copy(diaries = appState.diaries + d)
}

// Two helpers that start background AI work: one searches for images for a character and
// saves them to its album, the other asks the model for a moment post and adds it to the feed.

private fun aiFindImages(scope: CoroutineScope, showProfile: MutableState<CharacterUi?>, appState: MutableState<AppState>, apiNotice: MutableState<String?>, aiFinding: MutableState<Boolean>, imageHttp: MutableState<OkHttpClient>, appContext: Context) {
    // The character comes from showProfile, so this only works while a profile is open and returns
    // without a notice otherwise.
    val ch = getShowProfile(showProfile) ?: return
    val cfg = getAppState(appState).api
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
        setApiNotice(apiNotice, "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名"); return
    }
    if (getAiFinding(aiFinding)) return
    setAiFinding(aiFinding, true)
    scope.launch {
        // Counts downloaded images across all keywords; it caps the total at three and decides
        // which final notice is shown.
        var added = 0
        // 1) let the AI propose image keywords for this character
        val sys = "你是图片策划。请为角色「${ch.name}」（${ch.tagline}）的相册推荐 2 个图片主题关键词，用中文、逗号分隔输出，不要任何多余文字。示例：海边日落, 街角咖啡店"
        val msgs = listOf(ChatMessage("system", sys), ChatMessage("user", "请给出关键词"))
        // If the keyword request fails, the result is null, and the character's name becomes the
        // only keyword.
        val kwReply = ChatApi.chatOnce(cfg, msgs, timeoutSec = 60).getOrNull()
        // Splits on ASCII and full-width commas, the enumeration comma and newlines, trims, and
        // keeps at most two. Example: "海边日落, 街角咖啡店" gives both phrases. A non-null reply with no
        // usable text gives an empty list, so no search runs and the failure notice appears.
        val keywords = kwReply?.split(Regex("[,，、\n]"))?.map { it.trim() }?.filter { it.isNotEmpty() }?.take(2) ?: listOf(ch.name)

        // 2) fetch images for each keyword and copy them into this character's album
        // Downloads run off the main thread, where Android refuses network calls.
        for (kw in keywords) withContext(Dispatchers.IO) {
            // A failure for one keyword is caught here, so the next keyword is still tried.
            runCatching {
                val q = URLEncoder.encode(kw, "UTF-8")
                // Asks for two results per keyword. A body that is not valid JSON throws and ends
                // this keyword through runCatching.
                getImageHttp(imageHttp).newCall(Request.Builder().url("http://127.0.0.1:${MusicServer.port}/api/images?q=$q&n=2").build()).execute().use { resp ->
                    val json = JSONObject(resp.body?.string() ?: "{}")
                    val arr = json.optJSONArray("list") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        // Stops once three images are saved. With two keywords at two results each
                        // and every download succeeding, the fourth candidate is skipped.
                        if (added >= 3) break
                        val url = arr.getJSONObject(i).optString("url", "")
                        if (url.isBlank()) continue
                        // A failed download just moves on to the next result.
                        val local = downloadImage(imageHttp, appContext, url) ?: continue
                        val old = getAppState(appState).albums[ch.id] ?: emptyList()
                        // Each image is added to the character's album as soon as it is saved. The
                        // album is read fresh each time, so earlier additions are kept, and the
                        // keyword is stored with the entry.
                        setAppState(appState, getAppState(appState).copy(albums = getAppState(appState).albums + (ch.id to (old + AlbumEntry("a${System.currentTimeMillis()}", local, kw, System.currentTimeMillis())))))
                        added++
                    }
                }
            }
        }
        // Runs after all keywords have been tried.
        if (added == 0) setApiNotice(apiNotice, "AI 找图失败：没有下载到图片（检查网络）")
        else setApiNotice(apiNotice, "AI 找图完成：已添加 $added 张到相册")
        setAiFinding(aiFinding, false)
    }
}

/** Let the character post in its own voice (configured LLM). */
private fun aiPostMoment(characters: List<CharacterUi>, scope: CoroutineScope, appState: MutableState<AppState>, apiNotice: MutableState<String?>, momentBusy: MutableState<Boolean>, imageHttp: MutableState<OkHttpClient>, appContext: Context, characterId: String) {
    // Looks up the character in the passed list; an unknown id does nothing.
    val ch = characters.find { it.id == characterId } ?: return
    val cfg = getAppState(appState).api
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
        setApiNotice(apiNotice, "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名"); return
    }
    if (getMomentBusy(momentBusy)) return
    setMomentBusy(momentBusy, true)
    scope.launch {
        val sys = "你是「${ch.name}」。${ch.tagline} 请以这个角色的身份发一条朋友圈动态：一句话或一小段，有生活感、符合人设，直接输出正文，不要引号包裹、不要表情符号之外的装饰。"
        val msgs = listOf(ChatMessage("system", sys), ChatMessage("user", "发一条朋友圈"))
        // Passes 120 as the timeout for this request.
        val res = ChatApi.chatOnce(cfg, msgs, timeoutSec = 120)
        res.onSuccess { reply ->
            val text = reply.trim()
            if (text.isNotEmpty()) {
                // This id is passed to attachMomentImage so its images attach to this moment.
                val mid = "m${System.currentTimeMillis()}"
                // The moment is stored before any image, so it appears at once.
                setAppState(appState, getAppState(appState).copy(moments = getAppState(appState).moments + MomentEntry(mid, ch.id, ch.name, text, createdAt = System.currentTimeMillis())))
                // load images for the new moment in the background
                scope.launch(Dispatchers.IO) { attachMomentImage(ch, imageHttp, appState, mid, appContext) }
            } else setApiNotice(apiNotice, "AI 发动态失败：模型未返回内容")
        }
        // Shows the error's message, or 未知错误 when it has none.
        res.onFailure { setApiNotice(apiNotice, "AI 发动态失败：${it.message ?: "未知错误"}") }
        setMomentBusy(momentBusy, false)
    }
}

// Body of the animated page switch: picks the screen for each tab and wires its callbacks.
// Tabs: 0 = chat, 1 = characters, 2 = diary, 3 = settings.
@Composable
private fun AnimatedContentScope.animatedContentBody(
    backdrop: LayerBackdrop,
    current: CharacterUi,
    messages: List<ChatMsgUi>,
    isStreaming: Boolean,
    scope: CoroutineScope,
    activeConvId: String,
    showTogether: MutableState<Boolean>,
    characters: List<CharacterUi>,
    themeMode: ThemeMode,
    streaming: MutableState<StreamingSession?>,
    apiNotice: MutableState<String?>,
    appState: MutableState<AppState>,
    navMinimized: MutableState<Boolean>,
    showConvs: MutableState<Boolean>,
    chatCharacterId: MutableState<String?>,
    tab: MutableState<Int>,
    showProfile: MutableState<CharacterUi?>,
    editing: MutableState<CharacterUi?>,
    confirmDelete: MutableState<CharacterUi?>,
    aiWritingDiary: MutableState<Boolean>,
    glassParams: MutableState<GlassParams>,
    t: Int,
) {
    // Any other index shows nothing.
    when (t) {
        0 -> {
            // Empty until the first delta arrives.
            val streamingText = streaming.value?.text ?: ""
            // The callbacks, in order: send, delete a message, regenerate, open the Together
            // panel, report whether navigation is minimized, and open the conversation sheet.
            ChatScreen(
                backdrop,
                current,
                messages,
                isStreaming,
                streamingText,
                apiNotice.value,
                { text, img, an, asz, ap ->
                    send(
                        isStreaming, messages, current, scope, appState, apiNotice, streaming, activeConvId,
                        text, img, an, asz, ap,
                    )
                },
                { msgId -> updateMessages(appState, current.id, messages.filter { it.id != msgId }) },
                { msgId ->
                    regenerate(isStreaming, scope, appState, apiNotice, streaming, current, current.id, msgId)
                },
                { showTogether.value = true },
                { minimized -> navMinimized.value = minimized },
                { showConvs.value = true },
                Modifier.fillMaxSize(),
            )
        }
        // Characters tab: a header row with title, count, the chat character's avatar and a create
        // button, above the card list.
        1 -> {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "\u6211\u7684\u4f34\u4fa3",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            "${characters.size} \u4f4d AI \u4f34\u4fa3 \u00b7 \u6ed1\u52a8\u5361\u7247\u5217\u8868",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Tapping the avatar opens the profile of the chat character; indication null
                    // removes the press highlight.
                    Box(
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { showProfile.value = current }
                    ) {
                        AvatarView(current.avatarPath, current.seed, current.name, 42.dp)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Opens the editor with a fresh CharacterUi; saveCharacter assigns a new id
                    // only when the saved id is empty.
                    GlassIconButton(
                        backdrop,
                        iconPlus,
                        "\u521b\u5efa\u89d2\u8272",
                        { editing.value = CharacterUi.new() },
                        Modifier,
                        42.dp,
                        Glass.accent.copy(alpha = 0.25f),
                    )
                }
                // Choosing a card switches the chat character and jumps to the chat tab.
                CharactersScreen(
                    backdrop,
                    characters,
                    current.id,
                    { c ->
                        chatCharacterId.value = c.id
                        tab.value = 0
                    },
                    { editing.value = it },
                    { editing.value = CharacterUi.new() },
                    { confirmDelete.value = it },
                    { showProfile.value = it },
                    Modifier.weight(1f).fillMaxWidth(),
                    false,
                )
            }
        }
        2 -> {
            // All characters share one diary list; adding, deleting and AI writing each replace
            // AppState.diaries.
            DiaryScreen(
                backdrop,
                current,
                characters,
                appState.value.diaries,
                aiWritingDiary.value,
                { content -> addDiary(appState, content) },
                { id ->
                    appState.value = appState.value.copy(diaries = appState.value.diaries.filter { it.id != id })
                },
                { aiWriteDiary(scope, appState, apiNotice, aiWritingDiary, current) },
                Modifier.fillMaxSize(),
            )
        }
        3 -> {
            // Wallpaper, theme mode (stored by enum name) and API settings go straight into
            // AppState. Glass params only update the local copy, which the shell writes back
            // later.
            SettingsScreen(
                backdrop,
                appState.value.wallpaper,
                { wallpaper -> appState.value = appState.value.copy(wallpaper = wallpaper) },
                themeMode,
                { mode -> appState.value = appState.value.copy(themeMode = mode.name) },
                appState.value.api,
                { api -> appState.value = appState.value.copy(api = api) },
                glassParams.value,
                { params -> glassParams.value = params },
                Modifier.fillMaxSize(),
            )
        }
        else -> {}
    }
}

// ─── Pure state helpers ──────────────────────────────────────────────────────

private fun openProfile(current: CharacterUi, showProfile: MutableState<CharacterUi?>) {
    setShowProfile(showProfile, current)
}

/**
 * Adds or replaces a character using the passed list. Example: an empty id becomes "c" plus the
 * current milliseconds and the character is appended; an existing id replaces that entry in place;
 * an unknown non-empty id leaves the list unchanged.
 */
private fun saveCharacter(
    characters: List<CharacterUi>,
    appState: MutableState<AppState>,
    editing: MutableState<CharacterUi?>,
    saved: CharacterUi,
) {
    val updated = if (saved.id.isEmpty()) characters + saved.copy(id = "c${System.currentTimeMillis()}") else characters.map { if (it.id == saved.id) saved else it }
    setAppState(appState, getAppState(appState).copy(characters = updated))
    // Clearing editing closes the editor once the list has been written.
    setEditing(editing, null)
}

private fun deleteCharacter(
    characters: List<CharacterUi>,
    c: CharacterUi,
    appState: MutableState<AppState>,
    confirmDelete: MutableState<CharacterUi?>,
) {
    // This builds on the passed list, not the stored one. It drops the first entry equal to c and
    // also removes the messages and conversations stored under c's id.
    setAppState(appState, getAppState(appState).copy(characters = characters - c, messages = getAppState(appState).messages - c.id, conversations = getAppState(appState).conversations - c.id))
    // Clearing the target closes the dialog.
    setConfirmDelete(confirmDelete, null)
}

// ─── Transition value helpers ────────────────────────────────────────────────

private fun navScaleValue(navScale: State<Float>) = navScale.value
private fun navAlphaValue(navAlpha: State<Float>) = navAlpha.value
private fun navYValue(navY: State<Dp>) = navY.value.value

private fun selectTab(index: Int, tab: MutableState<Int>) {
    setTab(tab, index)
}

// ─── Profile dialog transitions ──────────────────────────────────────────────

private fun editCharacter(p: CharacterUi, showProfile: MutableState<CharacterUi?>, editing: MutableState<CharacterUi?>) {
    // The profile closes and the editor opens in one step, so leaving the editor returns to the
    // tab underneath.
    setShowProfile(showProfile, null)
    setEditing(editing, p)
}

private fun confirmDeleteCharacter(p: CharacterUi, showProfile: MutableState<CharacterUi?>, confirmDelete: MutableState<CharacterUi?>) {
    // Same hand-over for deletion: the profile closes and the confirmation dialog opens for that
    // character.
    setShowProfile(showProfile, null)
    setConfirmDelete(confirmDelete, p)
}

// ─── Animated overlay content blocks ─────────────────────────────────────────

@Composable
private fun AnimatedVisibilityScope.albumContent(
    showProfile: MutableState<CharacterUi?>,
    backdrop: LayerBackdrop,
    scope: CoroutineScope,
    appContext: Context,
    appState: MutableState<AppState>,
    aiFinding: MutableState<Boolean>,
    apiNotice: MutableState<String?>,
    imageHttp: MutableState<OkHttpClient>,
    showAlbum: MutableState<Boolean>,
) {
    // Draws nothing when no profile character is set; the album list is read by that character's
    // id.
    val ui = getShowProfile(showProfile) ?: return
    val list = getAppState(appState).albums[ui.id].orEmpty()
    val finding = getAiFinding(aiFinding)
    // The callback is rebuilt only when scope or context change. aiFindImages reads showProfile
    // when called, so it targets the profile that is open at tap time.
    val onFindImages = remember(scope, appContext) {
        { aiFindImages(scope, showProfile, appState, apiNotice, aiFinding, imageHttp, appContext) }
    }
    // Keyed on the character, so removal targets the album being shown.
    val onRemoveImage = remember(ui) { { id: String -> removeAlbumEntry(ui, appState, id) } }
    val onClose = remember { { setShowAlbum(showAlbum, false) } }
    AlbumScreen(
        backdrop = backdrop,
        character = ui,
        albumEntries = list,
        aiFinding = finding,
        onAiFindImages = onFindImages,
        onRemoveFromAlbum = onRemoveImage,
        onClose = onClose,
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Filters the entry out of that character's album. An unknown id leaves the list unchanged, but
 * the map still gets an entry for the character.
 */
private fun removeAlbumEntry(ui: CharacterUi, appState: MutableState<AppState>, id: String) {
    setAppState(appState, getAppState(appState).copy(
        albums = getAppState(appState).albums + (ui.id to (getAppState(appState).albums[ui.id].orEmpty().filter { it.id != id }))
    ))
}

@Composable
private fun AnimatedVisibilityScope.momentsContent(
    backdrop: LayerBackdrop,
    current: CharacterUi,
    characters: List<CharacterUi>,
    pickMomentImage: () -> Unit,
    scope: CoroutineScope,
    appContext: Context,
    appState: MutableState<AppState>,
    momentBusy: MutableState<Boolean>,
    pendingMomentImage: MutableState<String?>,
    commentBusy: MutableState<Boolean>,
    apiNotice: MutableState<String?>,
    imageHttp: MutableState<OkHttpClient>,
    showMoments: MutableState<Boolean>,
) {
    val moments = getAppState(appState).moments
    val busy = getMomentBusy(momentBusy)
    val pendingImage = getPendingMomentImage(pendingMomentImage)
    val onPickImage = remember(pickMomentImage) { { pickMomentImage() } }
    // Clears the pending image after the moment is stored, so the next post starts without an
    // attachment.
    val onPostMoment = remember(current, scope) {
        { c: String, img: String? ->
            postMoment(appState, current, scope, commentBusy, c, img)
            setPendingMomentImage(pendingMomentImage, null)
        }
    }
    // Starts an AI post for the character id chosen in MomentsScreen.
    val onAiPostMoment = remember(characters, scope, appContext) {
        { id: String -> aiPostMoment(characters, scope, appState, apiNotice, momentBusy, imageHttp, appContext, id) }
    }
    // User comments use the author "user" and the name 我, with an id based on the current
    // milliseconds.
    val onComment = remember { { mid: String, c: String ->
        setAppState(appState, getAppState(appState).copy(moments = getAppState(appState).moments.map { m ->
            if (m.id == mid) m.copy(comments = m.comments + MomentComment("mc${System.currentTimeMillis()}", "user", "我", c, System.currentTimeMillis())) else m
        }))
    } }
    // AI comments come from the chat character.
    val onAiComment = remember(current, scope) { { mid: String -> aiCommentMoment(current, appState, commentBusy, scope, mid) } }
    // Removes the moment together with its comments.
    val onDeleteMoment = remember { { mid: String ->
        setAppState(appState, getAppState(appState).copy(moments = getAppState(appState).moments.filter { it.id != mid }))
    } }
    val onClose = remember { { setShowMoments(showMoments, false) } }
    MomentsScreen(
        backdrop = backdrop,
        character = current,
        characters = characters,
        moments = moments,
        aiGenerating = busy,
        pendingImagePath = pendingImage,
        onPickImage = onPickImage,
        onPostMoment = onPostMoment,
        onAiGenerateMoment = onAiPostMoment,
        onCommentMoment = onComment,
        onAiGenerateComment = onAiComment,
        onDeleteMoment = onDeleteMoment,
        onClose = onClose,
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun AnimatedVisibilityScope.ConversationOverlay(
    backdrop: LayerBackdrop,
    current: CharacterUi,
    appState: MutableState<AppState>,
    showConvs: MutableState<Boolean>,
    navMinimized: MutableState<Boolean>,
) {
    // Read directly from the holder, so the sheet recomposes when conversations change.
    val state = appState.value
    val conversations = state.conversations[current.id] ?: emptyList()
    // 没有记录的活动会话时，退回到该角色的第一个会话
    val activeId = state.activeConv[current.id] ?: conversations.firstOrNull()?.id
    // The callbacks are keyed on current, so they act on the character shown when the sheet was
    // composed.
    val onNewConv = remember(current) {
        { newConversation(current, appState, showConvs, navMinimized) }
    }
    val onSwitchConv = remember(current) {
        { id: String ->
            switchConversation(current, appState, showConvs, navMinimized, id)
        }
    }
    val onRename = remember(current) {
        { id: String, title: String -> renameConversation(current, appState, id, title) }
    }
    val onDelete = remember(current) {
        { id: String -> deleteConversation(current, appState, id) }
    }
    val onClose = remember { { showConvs.value = false } }
    ConversationPanel(
        backdrop = backdrop,
        current = current,
        convs = conversations,
        activeId = activeId,
        onNewConv = onNewConv,
        onSwitchConv = onSwitchConv,
        onRename = onRename,
        onDelete = onDelete,
        onClose = onClose,
        modifier = Modifier
            .fillMaxSize(),
    )
}

/** 把当前角色的人设 + 历史（最近 40 条）拼成 messages（用户消息附带图片 data URL）。 */
private fun buildApiMessages(character: CharacterUi, history: List<ChatMsgUi>): List<ChatMessage> {
    // The system prompt holds the name, then the tagline and traits only when present, then a
    // fixed instruction about tone.
    val sys = buildString {
        append("你是 AI 伴侣「").append(character.name).append("」。")
        if (character.tagline.isNotBlank()) append("人设：").append(character.tagline).append("。")
        if (character.traits.isNotEmpty()) {
            append("性格特质：").append(character.traits.joinToString("、")).append("。")
        }
        append("请始终以这个角色身份自然地和用户聊天，语气符合人设，回复简洁、有温度。")
    }
    // Example: with 55 messages, only messages 16 to 55 are sent. Image data URLs go only with
    // user messages; replies are sent as text.
    val recent = history.takeLast(40).map {
        ChatMessage(if (it.fromUser) "user" else "assistant", it.text, imageDataUrl = if (it.fromUser) it.imageDataUrl else null)
    }
    // The system message always comes first.
    return listOf(ChatMessage("system", sys)) + recent
}

/**
 * 壁纸层：渐变底或本地图片 + 三个发光光球 blob。
 */
@Composable
private fun WallpaperLayer(modifier: Modifier, wallpaper: Wallpaper) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        when (wallpaper) {
            is Wallpaper.Gradient -> {
                // The index wraps with modulo; with five presets, index 7 picks preset 2.
                val colors = Wallpaper.presets[wallpaper.index % Wallpaper.presets.size]
                Box(Modifier.fillMaxSize().background(Brush.linearGradient(colors)))
            }
            is Wallpaper.Local -> {
                // Decoding runs during composition and is repeated only when the path changes.
                val bitmap = remember(wallpaper.path) {
                    // decodeFile gives null for a missing or unreadable file, which selects the
                    // fallback gradient below.
                    BitmapFactory.decodeFile(wallpaper.path)?.asImageBitmap()
                }
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // 图片丢失兜底
                    Box(Modifier.fillMaxSize().background(Brush.linearGradient(Wallpaper.presets[0])))
                }
            }
        }
        // 右上 blue
        Box(
            Modifier
                .size(240.dp)
                .align(Alignment.TopEnd)
                .offset(x = 70.dp, y = (-50).dp)
                .background(Brush.radialGradient(listOf(Color(0x663D8BFF), Color.Transparent))),
        )
        // 左下 violet
        Box(
            Modifier
                .size(280.dp)
                .align(Alignment.BottomStart)
                .offset(x = (-90).dp, y = 70.dp)
                .background(Brush.radialGradient(listOf(Color(0x667C6CFF), Color.Transparent))),
        )
        // 右中 orange
        Box(
            Modifier
                .size(180.dp)
                .align(Alignment.CenterEnd)
                .offset(x = 50.dp)
                .background(Brush.radialGradient(listOf(Color(0x33FFA63D), Color.Transparent))),
        )
    }
}
