package com.talmerix.data

/** 一起听的共享状态：播放队列与进度、轮到谁点歌、AI 忙碌标记、提示与聊天记录。 */
data class TogetherState(
    val queue: List<QueueTrack> = emptyList(),
    val currentIndex: Int = 0,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val notice: String? = null,
    val turn: String = "user",
    val aiPicking: Boolean = false,
    val aiBusy: Boolean = false,
    val excludeVipUser: Boolean = false,
    val excludeVipAi: Boolean = false,
    /** (角色, 文本)，最多保留 80 条 */
    val chatLog: List<Pair<String, String>> = emptyList(),
)
