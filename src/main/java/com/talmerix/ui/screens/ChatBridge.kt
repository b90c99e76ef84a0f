/*
 * Exposes openChat to page JavaScript and passes the link to whatever callback the State holds
 * now.
 */
package com.talmerix.ui.screens

import android.webkit.JavascriptInterface
import androidx.compose.runtime.State

class ChatBridge(private val openChatRef: State<(String) -> Unit>) {
    @JavascriptInterface
    fun openChat(href: String) {
        openChatRef.value(href)
    }
}
