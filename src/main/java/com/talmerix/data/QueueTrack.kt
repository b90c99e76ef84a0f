package com.talmerix.data

/** 播放队列中的一首（带来源标记与可用性状态） */
data class QueueTrack(
    val track: MusicTrack,
    val pickedBy: String,
    val state: String = "pending", // pending/playing/ok/failed
)
