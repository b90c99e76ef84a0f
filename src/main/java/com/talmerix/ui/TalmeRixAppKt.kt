package com.talmerix.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.talmerix.data.AppStore
import com.talmerix.ui.icons.iconChat
import com.talmerix.ui.icons.iconDiary
import com.talmerix.ui.icons.iconPerson
import com.talmerix.ui.icons.iconSettings
import com.talmerix.ui.theme.TalmeRixTheme
import com.talmerix.ui.theme.ThemeMode

// App root: the tab list, the app state that is loaded and saved, and the theme choice.
private val TAB_ITEMS = listOf(
    TabItem("聊天", iconChat),
    TabItem("伴侣", iconPerson),
    TabItem("日记", iconDiary),
    TabItem("设置", iconSettings)
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TalmeRixApp() {
    // Using the application context keeps load and save from holding on to the activity.
    val context = LocalContext.current.applicationContext
    // 启动时从本地载入应用状态
    var appState by remember {
        // Loading happens only once per composition. Plain remember is lost on configuration
        // change, so the state is then read again from storage.
        mutableStateOf(AppStore.load(context))
    }

    // 状态变化后保存
    LaunchedEffect(appState) {
        AppStore.save(context, appState)
    }

    // An unknown or empty stored themeMode would make valueOf throw, so any such value falls back
    // to System.
    val themeModeEnum = runCatching {
        ThemeMode.valueOf(appState.themeMode)
    }.getOrDefault(ThemeMode.System)

    val darkTheme = when (themeModeEnum) {
        // This follows the device setting and recomposes when that setting changes.
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Dark -> true
        ThemeMode.Light -> false
    }

    TalmeRixTheme(darkTheme = darkTheme) {
        // This is saveable so the open tab survives configuration change, unlike appState, which
        // is re-read from storage.
        var selectedTab by rememberSaveable { mutableIntStateOf(0) }
        var showWearScreen by rememberSaveable { mutableStateOf(false) }
        var showDedicationsScreen by rememberSaveable { mutableStateOf(false) }

        Scaffold(
            topBar = {
                if (selectedTab != 1) {
                    // This top bar is hidden only on the companion tab (index 1).
                    CenterAlignedTopAppBar(
                        title = { Text("Liquid Mate") }
                    )
                }
            },
            bottomBar = {
                NavigationBar {
                    // The list index is the selectedTab value, so reordering TAB_ITEMS means
                    // reordering the when branches below to match.
                    TAB_ITEMS.forEachIndexed { index, item ->
                        NavigationBarItem(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            label = { Text(item.label) },
                            icon = {
                                Icon(
                                    imageVector = item.icon,
                                    contentDescription = item.label,
                                    tint = if (selectedTab == index) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.onSurface
                                    }
                                )
                            }
                        )
                    }
                }
            }
        ) { innerPadding ->
            when (selectedTab) {
                // 聊天页不使用 Scaffold 的 inner padding
                0 -> ChatScreen(
                    state = appState,
                    onStateChange = { appState = it },
                    wellbeingScore = appState.wellbeingScore
                )

                1 -> CompanionScreen(
                    modifier = Modifier.padding(innerPadding),
                    onOpenWearSettings = { showWearScreen = true },
                    onOpenDedications = { showDedicationsScreen = true }
                )

                2 -> DiaryScreen(modifier = Modifier.padding(innerPadding))

                3 -> SettingsScreen(
                    modifier = Modifier.padding(innerPadding),
                    appState = appState,
                    onAppStateChange = { appState = it }
                )
            }
        }
    }
}
