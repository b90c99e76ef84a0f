package com.talmerix.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

private class MessageCopy(
    private val clipboard: ClipboardManager,
    private val msg: ChatMsgUi,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(msg.text))
        // Clearing the id closes the menu once the plain text is on the clipboard.
        menuFor.value = null
    }
}
