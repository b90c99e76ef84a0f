/*
 * Plays a queue of tracks through one ExoPlayer and mirrors playback in a shared TogetherState
 * flow that other code observes. playQueue loads the media items and starts playback. Player
 * listener callbacks, navigation calls and a once-per-second polling loop then keep the index,
 * position, duration and per-track states current. The same flow also carries chat, turn, notice
 * and VIP/AI flags, which are changed through the property setters. Every write goes through an
 * atomic update that copies the previous state.
 */
package com.talmerix.data

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 音频播放控制器（基于 ExoPlayer），并维护共享的联播状态。
 */
class PlayerController(context: Context) {
    /**
     * Repeat is off, so playback stops after the last queued item instead of wrapping to the
     * first.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context).build().apply {
        repeatMode = Player.REPEAT_MODE_OFF
    }

    /**
     * Single source of truth; callers only see the read-only view below.
     */
    private val _state = MutableStateFlow(TogetherState())
    val state: StateFlow<TogetherState> = _state.asStateFlow()

    /**
     * Main dispatcher because ExoPlayer must be accessed from its application thread;
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var progressJob: Job? = null

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.update { it.copy(isPlaying = isPlaying) }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Read after the transition so the index is the new item; markPlaying then moves
                // the "playing" tag to it.
                val idx = player.currentMediaItemIndex
                _state.update {
                    it.copy(
                        currentIndex = idx,
                        positionMs = player.currentPosition,
                        durationMs = player.duration.coerceAtLeast(0),
                    )
                }
                markPlaying(idx)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // When the player reports ENDED but a later item still exists, it advances and
                // resumes instead of stopping.
                if (playbackState == Player.STATE_ENDED && player.hasNextMediaItem()) {
                    player.seekToNextMediaItem()
                    player.play()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // 播放失败：对应曲目标记 failed、给提示、自动下一首
                val idx = player.currentMediaItemIndex
                _state.update {
                    val q = it.queue.toMutableList()
                    // The index is range-checked because the player's item index may not match the
                    // queue list.
                    if (idx in q.indices) q[idx] = q[idx].copy(state = "failed")
                    // Falls back to a generic label when no queue entry exists at that index.
                    val name = q.getOrNull(idx)?.track?.name ?: "该歌曲"
                    it.copy(
                        queue = q,
                        notice = "「$name」播放失败，已自动跳过（可能为 VIP/付费或链接失效）",
                    )
                }
                if (player.hasNextMediaItem()) {
                    player.seekToNextMediaItem()
                    // 出错后播放器处于 IDLE，需重新 prepare 才能继续播放
                    player.prepare()
                    player.play()
                }
            }
        })
    }

    fun playQueue(tracks: List<QueueTrack>, startIndex: Int = 0) {
        _state.update {
            it.copy(
                queue = tracks,
                currentIndex = startIndex,
                positionMs = 0,
                durationMs = 0,
                notice = null,
            )
        }
        // A null playUrl becomes an empty URI; the media id has the form source:id.
        val items = tracks.map { qt ->
            MediaItem.Builder()
                .setUri(qt.track.playUrl.orEmpty())
                .setMediaId("${qt.track.source}:${qt.track.id}")
                .build()
        }
        // Starts at startIndex with position 0; startIndex is not range-checked here.
        player.setMediaItems(items, startIndex, 0)
        player.prepare()
        player.play()
        markPlaying(startIndex)
        startProgressPolling()
    }

    /**
     * Exactly one entry ends up "playing"; the previous one becomes "ok", and "failed" or
     * "pending" entries are kept. Example: [ok, playing, failed] with index 2 gives [ok, ok,
     * playing].
     */
    private fun markPlaying(index: Int) {
        _state.update {
            val q = it.queue.toMutableList()
            q.forEachIndexed { i, t ->
                q[i] = t.copy(
                    state = when {
                        i == index -> "playing"
                        t.state == "playing" -> "ok"
                        else -> t.state
                    },
                )
            }
            it.copy(queue = q)
        }
    }

    fun playPause() { if (player.isPlaying) player.pause() else player.play() }
    fun next() { if (player.hasNextMediaItem()) { player.seekToNextMediaItem(); player.play(); markPlaying(player.currentMediaItemIndex) } }
    fun previous() { if (player.hasPreviousMediaItem()) { player.seekToPreviousMediaItem(); player.play(); markPlaying(player.currentMediaItemIndex) } }
    /**
     * Clamps to [0, duration]; an unknown (negative) duration becomes 0. Example: seekTo(90000)
     * with a 60000 ms duration seeks to 60000.
     */
    fun seekTo(positionMs: Long) { player.seekTo(positionMs.coerceIn(0, player.duration.coerceAtLeast(0))); _state.update { s -> s.copy(positionMs = player.currentPosition) } }

    var excludeVipUser: Boolean get() = _state.value.excludeVipUser
        set(v) = _state.update { it.copy(excludeVipUser = v) }
    var excludeVipAi: Boolean get() = _state.value.excludeVipAi
        set(v) = _state.update { it.copy(excludeVipAi = v) }
    var aiPicking: Boolean get() = _state.value.aiPicking
        set(v) = _state.update { it.copy(aiPicking = v) }
    var aiBusy: Boolean get() = _state.value.aiBusy
        set(v) = _state.update { it.copy(aiBusy = v) }
    /**
     * Keeps only the newest 80 entries; an 81st append drops the oldest.
     */
    fun appendChat(role: String, text: String) = _state.update { it.copy(chatLog = (it.chatLog + (role to text)).takeLast(80)) }
    var turn: String get() = _state.value.turn
        set(t) = _state.update { it.copy(turn = t) }
    var notice: String? get() = _state.value.notice
        set(msg) = _state.update { it.copy(notice = msg) }

    private fun startProgressPolling() {
        // Cancels any earlier loop so only one poller runs after repeated playQueue calls.
        progressJob?.cancel()
        progressJob = scope.launch {
            while (true) {
                delay(1000)
                // Skips updates while the duration is still unknown, so durationMs never holds a
                // negative value from here.
                if (player.duration > 0) _state.update { it.copy(positionMs = player.currentPosition, durationMs = player.duration) }
            }
        }
    }

    fun release() {
        // Stops polling before the player is released, so the loop never reads a released player.
        progressJob?.cancel()
        player.release()
    }
}
