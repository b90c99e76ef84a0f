package com.talmerix.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Holding a single id means opening this menu closes any other.
 */
private class MessageMenuOpen(
    private val msg: ChatMsgUi,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = msg.id
    }
}
