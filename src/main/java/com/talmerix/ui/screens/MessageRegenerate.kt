package com.talmerix.ui.screens

import androidx.compose.runtime.MutableState

private class MessageRegenerate(
    private val onRegenerate: (String) -> Unit,
    private val msg: ChatMsgUi,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Same order as delete: the menu closes, then the id is handed over.
        menuFor.value = null
        onRegenerate(msg.id)
    }
}
