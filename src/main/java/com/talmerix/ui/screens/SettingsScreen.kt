package com.talmerix.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.kyant.backdrop.Backdrop
import com.talmerix.data.ApiConfig
import com.talmerix.data.GlassParams
import com.talmerix.ui.theme.ThemeMode

@Composable
fun SettingsScreen(backdrop: Backdrop, wallpaper: Wallpaper, onWallpaperChange: (Wallpaper) -> Unit, themeMode: ThemeMode, onThemeModeChange: (ThemeMode) -> Unit, api: ApiConfig, onApiChange: (ApiConfig) -> Unit, glassParams: GlassParams, onGlassParamsChange: (GlassParams) -> Unit, modifier: Modifier = Modifier) { Box(modifier) }
