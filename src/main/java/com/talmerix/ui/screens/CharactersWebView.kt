/*
 * Shows characters.html from the local MusicServer in a WebView and passes page taps back to
 * Compose. The factory points the server's characters provider and the JavaScript bridge at
 * updated-state holders, starts the server, then loads the page. The update block reloads the page
 * when the JSON changes.
 */
package com.talmerix.ui.screens

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.talmerix.MusicServer

/**
 * characters.html 列出的角色。[charactersJson] 为 `{"list":[CharacterUi 的 JSON, …]}`（页面用其
 * id、name、seed、tagline、traits），点选一个角色时 [onOpenChat] 收到 `chat/<id>`。
 */
@Composable
fun CharactersWebView(
    charactersJson: String,
    onOpenChat: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // These State objects keep the same identity across recompositions while their value follows
    // the latest argument, so the remembered lambdas below are not rebuilt.
    val jsonRef = rememberUpdatedState(charactersJson)
    val openChatRef = rememberUpdatedState(onOpenChat)
    // Starts null, so the first update call also reloads the page once and records the JSON.
    var lastJson by remember { mutableStateOf<String?>(null) }

    val factory = remember(jsonRef, openChatRef) {
        { ctx: Context ->
            MusicServer.charactersProvider = { jsonRef.value }
            // Runs before loadUrl, which builds its URL from MusicServer.port.
            MusicServer.ensureStarted(ctx)

            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                addJavascriptInterface(ChatBridge(openChatRef), "CharacterBridge")
                webViewClient = WebViewClient()
                loadUrl("http://127.0.0.1:${MusicServer.port}/characters.html")
            }
        }
    }

    val update = remember(jsonRef) {
        { wv: WebView ->
            // Reload the page whenever the characters JSON changes.
            if (lastJson != jsonRef.value) {
                lastJson = jsonRef.value
                wv.loadUrl("http://127.0.0.1:${MusicServer.port}/characters.html")
            }
        }
    }

    AndroidView(factory = factory, modifier = modifier, update = update)
}
