package com.talmerix.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.window.core.layout.WindowSizeClass
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.talmerix.data.AppState
import com.talmerix.ui.components.LocalGlassParams
import com.talmerix.ui.components.rememberImagePicker
import com.talmerix.ui.theme.ThemeMode
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

@Composable
fun TalmeRixApp(
    appState: MutableState<AppState>,
    themeMode: ThemeMode,
    appContext: Context,
) {
    val backdrop = rememberLayerBackdrop()                   // 壁纸层作背景源，供玻璃折射
    var tab by rememberSaveable { mutableStateOf(0) }
    // Unlike tab and chatCharacterId, these plain remember states are lost when the activity is
    // recreated. Open editors, dialogs and pages therefore close on a configuration change.
    var editing by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf<String?>(null) }
    var streaming by remember { mutableStateOf<StreamingSession?>(null) }
    var apiNotice by remember { mutableStateOf<String?>(null) }
    // 当前聊天的角色 id；找不到对应角色时退回第一个角色。
    var chatCharacterId by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // 本地先持有一份可变副本，使调节参数时全局毛玻璃实时生效，并在变化后写回 AppState
    var glassParams by remember { mutableStateOf(appState.value.glass) }
    val params = glassParams
    // Keyed on the params value, so it writes back on first composition and again after each
    // change.
    LaunchedEffect(params) {
        appState.value = appState.value.copy(glass = params)
    }

    val characters = appState.value.characters
    // An id that no longer matches, such as after the chatted character is deleted, falls back to
    // the first character.
    val current = characters.firstOrNull { it.id == chatCharacterId }
        ?: characters.firstOrNull()
        ?: return
    val convs = appState.value.conversations[current.id].orEmpty()
    // The active id is chosen in this order: the stored activeConv entry, then the first
    // conversation, then DEFAULT_CONV.
    val activeConvId = appState.value.activeConv[current.id] ?: convs.firstOrNull()?.id ?: DEFAULT_CONV
    // When no conversation carries activeConvId, the messages come from the per-character messages
    // map instead. This happens, for example, for a character with no conversations that falls
    // back to DEFAULT_CONV.
    val messages = convs.firstOrNull { it.id == activeConvId }?.messages
        ?: appState.value.messages[current.id].orEmpty()
    // True only when the running session belongs to the shown character, so a reply streaming for
    // another character does not mark this chat busy.
    val isStreaming = streaming?.charId == current.id
    var showTogether by rememberSaveable { mutableStateOf(false) }  // 「一起」聊天页是否显示
    var navMinimized by remember { mutableStateOf(false) }          // 导航是否收起
    var aiWritingDiary by remember { mutableStateOf(false) }        // AI 写日记中
    var showProfile by remember { mutableStateOf<Boolean?>(null) }  // 个人资料详情页：null 为关闭，true 为用户页
    var showAlbum by remember { mutableStateOf(false) }             // 相册
    var showMoments by remember { mutableStateOf(false) }           // 朋友圈
    var aiFinding by remember { mutableStateOf(false) }             // AI 查找中
    var momentBusy by remember { mutableStateOf(false) }            // AI 发朋友圈生成中
    var commentBusy by remember { mutableStateOf(false) }           // AI 对朋友圈评论生成中
    var pendingMomentImage by remember { mutableStateOf<String?>(null) } // 发朋友圈时要附带的图片
    // A null path leaves any previously picked image in place.
    val pickMomentImage = rememberImagePicker { path -> if (path != null) pendingMomentImage = path }
    var showConvs by remember { mutableStateOf(false) }             // 角色的对话列表 sheet
    // AppState 变化时在副作用里同步一次
    val state = appState.value
    LaunchedEffect(state) { appState.value = state }
    // 图片下载：连接 12s / 单次读 30s
    val imageHttp by remember {
        mutableStateOf(
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        )
    }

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

        CompositionLocalProvider(LocalGlassParams provides params) {  // 全局毛玻璃参数，params 变化自动重建
            // ── 「一起」聊天：从下方滑入，向下滑出 ──
            AnimatedVisibility(
                visible = showTogether,
                modifier = Modifier.fillMaxSize(),
                enter = slideInVertically(tween(320)) { it } + fadeIn(tween(320)),
                exit  = slideOutVertically(tween(300)) { it } + fadeOut(tween(300)),
            ) {
                TogetherChat(
                    current = current,
                    showVideo = showTogether,
                    onSend = { text -> appState.value = MessageRepo.send(appState.value, current.id, text) },
                    onClose = { showTogether = false },
                )
            }

            // main UI：仅在不显示「一起」时可见，从上方滑入，向上滑出
            AnimatedVisibility(
                visible = !showTogether,
                modifier = Modifier.fillMaxSize(),
                enter = slideInVertically(tween(320)) { -it } + fadeIn(tween(320)),
                exit  = slideOutVertically(tween(300)) { -it } + fadeOut(tween(300)),
            ) {
                // Children later in this Box draw on top, so the album, moments, profile page,
                // editor and delete dialog cover the navigation and the tab content.
                Box(modifier = Modifier.fillMaxSize()) {
                    // 两种导航在合成里均保持活着，由「缩到底部中间」驱动切换（仅视频壁纸下可收起）
                    AnimatedVisibility(visible = !navMinimized) {
                        LiquidBottomTabs(
                            tab = tab,
                            onTabSelected = { navMinimized = false; tab = it },
                            backdrop = backdrop,
                            modifier = Modifier,
                            canMinimize = appState.value.wallpaper.type == WallpaperType.Video,
                            onMinimize = { navMinimized = true },
                        )
                    }
                    AnimatedVisibility(visible = navMinimized) {
                        LiquidMinimizedNavToggle(
                            backdrop = backdrop,
                            onTabSelected = { navMinimized = false; tab = it },
                        )
                    }
                    // Widths at or above the medium breakpoint (600dp) get a navigation rail;
                    // narrower windows get no Material navigation.
                    val layoutType =
                        if (currentWindowAdaptiveInfo().windowSizeClass
                                .isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND)
                        ) {
                            NavigationSuiteType.NavigationRail
                        } else {
                            NavigationSuiteType.None // 手机：底部由自画的液态玻璃主导航接管，不用 Material 的
                        }
                    NavigationSuiteScaffold(
                        layoutType = layoutType,
                        // NavigationRail 下用主题背景色，其他情况透明
                        navigationSuiteColors = NavigationSuiteDefaults.colors(
                            navigationRailContainerColor = if (layoutType == NavigationSuiteType.NavigationRail)
                                LocalThemeBackgroundColor.current else Color.Transparent,
                        ),
                        navigationSuiteItems = {
                            item(
                                selected = tab == 0,
                                onClick = { navMinimized = false; tab = 0 },
                                icon = {
                                    LiquidNavIcon(vector = AppIcons.ChatBubbleOutline, contentDescription = "聊天")
                                },
                                label = { Text("聊天") },
                            )
                            item(
                                selected = tab == 1,
                                onClick = { navMinimized = false; tab = 1 },
                                icon = {
                                    LiquidNavIcon(vector = AppIcons.Settings, contentDescription = "设置")
                                },
                                label = { Text("设置") },
                            )
                        },
                    ) {
                        // Any tab value other than 0 shows settings.
                        when (tab) {
                            0 -> CleanChatScreen(
                                current = current,
                                messages = messages,
                                streaming = streaming,
                                isStreaming = isStreaming,
                                apiNotice = apiNotice,
                                state = appState.value,
                                onChangeState = { appState.value = it },
                                conversationName = convs.firstOrNull { it.id == activeConvId }?.name ?: "新对话",
                                onBack = { },
                                onOpenProfile = { showProfile = true },    // 打开个人资料
                                onOpenTogether = { showTogether = true },
                                backdrop = backdrop,
                                onLongPressAvatar = { },
                                onLongPressEmotion = { },
                                onRegenerateLastTurn = {
                                    if (!isStreaming && messages.lastOrNull()?.fromUser == true) {
                                        streaming = ReplySender.start(
                                            scope = scope,
                                            getLatestState = { appState.value },
                                            setState = { appState.value = it },
                                            buildRequest = { s -> ReplySender.buildRequest(s, current) },
                                            charId = current.id,
                                            onFinish = { streaming = null },
                                        )
                                    }
                                },
                                onSetApiNotice = { apiNotice = it },
                                onSetStreaming = { streaming = it },
                                onSetState = { appState.value = it },
                                bottomContent = {
                                    ChatInputPanel(
                                        state = appState.value,
                                        current = current,
                                        isStreaming = isStreaming,
                                        onChangeState = { appState.value = it },
                                        onSend = { text ->
                                            if (streaming != null) { streaming = null; return@ChatInputPanel }
                                            appState.value = MessageRepo.send(appState.value, current.id, text)
                                            streaming = ReplySender.start(
                                                scope = scope,
                                                getLatestState = { appState.value },
                                                setState = { appState.value = it },
                                                buildRequest = { s -> ReplySender.buildRequest(s, current) },
                                                charId = current.id,
                                                onFinish = { streaming = null },
                                            )
                                        },
                                        onError = { apiNotice = it },
                                        showConvs = showConvs,
                                        onToggleConvs = { showConvs = it },
                                        onImportWorld = { showConvs = true }
                                    )
                                },
                            )
                            else -> SettingsScreen(
                                state = appState.value,
                                onChangeState = { appState.value = it },
                                onOpenEditor = { editing = it },
                                onAddCharacter = {
                                    appState.value = CharRepo.add(appState.value)
                                },
                                onRequestDeleteCharacter = { confirmDelete = it },
                                onError = { apiNotice = it },
                                themeMode = themeMode,
                                onImportTavern = { appState.value = CharCardImport.importTavernCards() },
                                openDiary = null,
                                onOpenDiaryConsumed = { },
                            )
                        }
                    }

                    // ── 全屏页面（相册 / 朋友圈），返回键关闭 ──
                    if (showAlbum) BackHandler { showAlbum = false }
                    AnimatedVisibility(
                        visible = showAlbum,
                        enter = slideInHorizontally(tween(320)) { it } + fadeIn(tween(260)),
                        exit  = slideOutHorizontally(tween(320)) { it } + fadeOut(tween(200)),
                    ) {
                        AlbumScreen(
                            character = current,
                            state = appState.value,
                            userName = appState.value.myName,
                            onChangeState = { appState.value = it },
                        )
                    }
                    if (showMoments) BackHandler { showMoments = false }
                    AnimatedVisibility(
                        visible = showMoments,
                        enter = slideInHorizontally(tween(320)) { -it } + fadeIn(tween(260)),
                        exit  = slideOutHorizontally(tween(320)) { -it } + fadeOut(tween(200)),
                    ) {
                        com.talmerix.ui.screens.MomentsScreen(
                            character = current,
                            state = appState.value,
                            isSending = isStreaming,
                            onSendMessage = { text ->
                                if (!isStreaming) {
                                    // Unlike the chat input, a send here while this character is
                                    // streaming is dropped instead of clearing the session.
                                    appState.value = MessageRepo.send(appState.value, current.id, text)
                                    streaming = ReplySender.start(
                                        scope = scope,
                                        getLatestState = { appState.value },
                                        setState = { appState.value = it },
                                        buildRequest = { s -> ReplySender.buildRequest(s, current) },
                                        charId = current.id,
                                        onFinish = { streaming = null },
                                    )
                                }
                            },
                            onChangeState = { appState.value = it },
                            onBack = { showMoments = false },
                            onUserPost = { text ->
                                // 先发帖，再在后台生成 AI 评论
                                val afterPost = MomentRepo.post(appState.value, text, pendingMomentImage)
                                appState.value = afterPost
                                pendingMomentImage = null
                                if (afterPost.momentsEnabled && afterPost.sharedMoments.isNotEmpty()) {
                                    // The new post is taken to be the last entry of sharedMoments.
                                    // Its id is captured now so the coroutine targets this post
                                    // even if more posts are added meanwhile.
                                    val momentId = afterPost.sharedMoments.last().id
                                    momentBusy = true
                                    scope.launch {
                                        // State is read again inside the coroutine. If the
                                        // character was removed in between, no comments are
                                        // generated, but momentBusy is still cleared.
                                        val st = appState.value
                                        val char = st.characters.find { it.id == current.id }
                                        if (char != null) {
                                            val likerNames = MomentCommentScheduler.getLikerNames(st.characters, char)
                                            // Generation reads appState.value when it starts on
                                            // the IO dispatcher, and its result replaces the whole
                                            // state on return.
                                            val newState = withContext(Dispatchers.IO) { MomentRepo.generateComments(appState.value, char, momentId, likerNames) }
                                            appState.value = newState
                                        }
                                        momentBusy = false
                                    }
                                }
                            },
                            onUserLike = { id ->
                                appState.value = MomentRepo.toggleLike(appState.value, id)
                            },
                            onUserComment = { id, text ->
                                if (!commentBusy) {
                                    commentBusy = true
                                    scope.launch {
                                        val st = appState.value
                                        val char = st.characters.find { it.id == current.id }
                                        if (char != null) {
                                            val (newState, latestCommentName, latestLikerName) = withContext(Dispatchers.IO) {
                                                // This works from the snapshot st taken before
                                                // switching to IO, not from the state at the time
                                                // the IO work runs.
                                                MomentCommentScheduler.generateMomentActions(appContext, st, char, id, text, isComment = true)
                                            }
                                            appState.value = newState
                                            // At most one notification is shown, and a new comment
                                            // takes precedence over a like.
                                            if (latestCommentName != null) {
                                                NotificationHelper.showMomentReply(appContext, current.id, latestCommentName, newState.wallpaper.coverPath)
                                            } else if (latestLikerName != null) {
                                                NotificationHelper.showMomentLike(appContext, current.id, latestLikerName, newState.wallpaper.coverPath)
                                            }
                                        }
                                        commentBusy = false
                                    }
                                }
                            },
                            imgHttp = imageHttp,
                            imageProvider = ActiveWallpapers.imageProvider(appState.value, appContext),
                            momentBusy = momentBusy,
                            commentBusy = commentBusy,
                            pendingComposeImage = pendingMomentImage,
                            onPickComposeImage = pickMomentImage,
                            onRemoveComposeImage = { pendingMomentImage = null },
                            onToggleMomentsEnabled = { on ->
                                appState.value = appState.value.copy(momentsEnabled = on)
                            },
                            onDeleteMoment = { momentId ->
                                appState.value = MomentRepo.deleteMoment(appState.value, momentId)
                            },
                            onDeleteComment = { momentId, commentId ->
                                appState.value = MomentRepo.deleteComment(appState.value, momentId, commentId)
                            },
                        )
                    }

                    // ── 个人资料详情页：全屏毛玻璃，返回键或 onDismiss 关闭 ──
                    if (showProfile != null) BackHandler { showProfile = null }
                    AnimatedVisibility(
                        visible = showProfile != null,
                        enter = slideInVertically(tween(320)) { it } + fadeIn(tween(260)),
                        exit  = slideOutVertically(tween(320)) { it } + fadeOut(tween(200)),
                    ) {
                        // false opens the character's own page, and true builds a user page.
                        showProfile?.let { isUserPage ->
                            val pageChar = if (isUserPage) {
                                // The user page reuses the current character with the user's
                                // avatar and name and an empty description; every other field
                                // stays the character's.
                                current.copy(avatar = appState.value.myAvatar, name = appState.value.myName, desc = "")
                            } else current
                            ProfileDetailPage(
                                startUserPage = isUserPage,
                                appState = appState.value,
                                current = pageChar,
                                equip = null,
                                apiCfgs = appState.value.accounts.flatMap { a -> a.apiCfgs },
                                onChangeCharacter = { c -> appState.value = CharRepo.updateChar(appState.value, c) },
                                onChangeAppState = { appState.value = it },
                                onDismiss = { showProfile = null },
                                state = appState.value,
                                coAppearChars = characters.filter { it.id != current.id },
                                onOpenChar = { id -> chatCharacterId = id },
                                onOpenAlbum = { showAlbum = true },
                                onOpenMoments = { showMoments = true },
                                onChangeState = { appState.value = it },
                            )
                        }
                    }

                    if (editing != null) {
                        BackHandler { editing = null }
                        CharacterEditor(
                            state = appState.value,
                            initialId = editing,
                            apiCfgs = appState.value.accounts.flatMap { a -> a.apiCfgs },
                            onReplaceState = { appState.value = it },
                            onDismiss = { editing = null },
                        )
                    }
                    if (confirmDelete != null) {
                        // If the character is already gone, no dialog appears and confirmDelete
                        // stays set until it is replaced.
                        val target = characters.firstOrNull { it.id == confirmDelete }
                        if (target != null) {
                            AlertDialog(
                                onDismissRequest = { confirmDelete = null },
                                title = { Text("删除 ${target.name}？") },
                                text = { Text("将同时移除该角色的全部聊天记录。") },
                                confirmButton = {
                                    TextButton(onClick = {
                                        appState.value = CharRepo.delete(appState.value, target.id)
                                        CharacterWidgetPinner.onCharacterDeleted(appContext, target.id)
                                        confirmDelete = null
                                    }) { Text("删除", color = Color.Red) }
                                },
                                dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("取消") } },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Conversation id used when a character has neither a stored active conversation nor any
 * conversation.
 */
private const val DEFAULT_CONV = "conv_default"
