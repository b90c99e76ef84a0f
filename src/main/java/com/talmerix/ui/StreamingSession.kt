package com.talmerix.ui

/** 当前流式生成的文本及其所属角色 */
internal data class StreamingSession(val charId: String, val text: String)
