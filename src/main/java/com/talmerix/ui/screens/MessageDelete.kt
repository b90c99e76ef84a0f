package com.talmerix.ui.screens

import androidx.compose.runtime.MutableState

private class MessageDelete(
    private val onDeleteMessage: (String) -> Unit,
    private val msg: ChatMsgUi,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes first, so it is gone even if the callback throws.
        menuFor.value = null
        onDeleteMessage(msg.id)
    }
}
