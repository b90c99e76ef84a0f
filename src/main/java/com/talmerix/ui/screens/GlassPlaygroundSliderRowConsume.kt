package com.talmerix.ui.screens

// 持续消费所有指针事件，阻止其传递给外层手势
suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.glassPlaygroundSliderRowConsume() {
    // Runs until the pointer scope is cancelled; consuming every change keeps it from outer
    // gestures.
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
