/*
 * Playback here is only a clock. prepare downloads the whole item on the calling thread and
 * reports READY at once, whereas ExoPlayer loads and decodes in the background and reports later.
 * The duration comes only from a WAV header.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stand-in for androidx.media3.exoplayer.ExoPlayer: a plain player with no decoding. Preparing
 * fetches the current item; a failed fetch is a player error. The duration is read from a WAV
 * header (unknown for other formats); the position runs on the clock while playing, and the end of
 * an item and a player error are reported on the main looper.
 */
interface ExoPlayer : Player {
    class Builder(private val context: Context) {
        /**
         * The context is ignored, and no audio is ever produced.
         */
        fun build(): ExoPlayer = PlainPlayer()
    }
}

private class PlainPlayer : ExoPlayer {
    private val listeners = mutableListOf<Player.Listener>()
    private val handler = Handler(Looper.getMainLooper())
    private val endRunnable = Runnable { ended() }
    private var items: List<MediaItem> = emptyList()
    private var state = Player.STATE_IDLE
    private var playWhenReady = false
    private var positionBase = 0L
    private var playingSince = -1L

    override var repeatMode = Player.REPEAT_MODE_OFF
    override var currentMediaItemIndex = 0
        private set
    override var duration = C.TIME_UNSET
        private set
    override val isPlaying get() = playWhenReady && state == Player.STATE_READY
    override val currentPosition: Long
        get() {
            val run = if (playingSince >= 0) SystemClock.elapsedRealtime() - playingSince else 0
            val pos = positionBase + run
            return if (duration > 0) pos.coerceAtMost(duration) else pos
        }

    override fun addListener(listener: Player.Listener) { listeners += listener }

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        items = mediaItems
        moveTo(startIndex, startPositionMs, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
    }

    override fun prepare() {
        // An empty playlist leaves this stub in STATE_IDLE, whereas ExoPlayer moves to
        // STATE_ENDED.
        if (items.isNotEmpty()) load()
    }

    override fun play() { changePlaying { playWhenReady = true } }
    override fun pause() { changePlaying { playWhenReady = false } }

    override fun seekTo(positionMs: Long) { changePlaying { positionBase = positionMs } }

    override fun hasNextMediaItem() = currentMediaItemIndex < items.lastIndex
    override fun hasPreviousMediaItem() = currentMediaItemIndex > 0
    override fun seekToNextMediaItem() { if (hasNextMediaItem()) moveTo(currentMediaItemIndex + 1, 0, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) }
    override fun seekToPreviousMediaItem() { if (hasPreviousMediaItem()) moveTo(currentMediaItemIndex - 1, 0, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) }

    override fun release() {
        changePlaying { playWhenReady = false }
        listeners.clear()
        state = Player.STATE_IDLE
    }

    private fun moveTo(index: Int, positionMs: Long, reason: Int) {
        changePlaying {
            currentMediaItemIndex = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
            positionBase = positionMs
            duration = C.TIME_UNSET
        }
        listeners.toList().forEach { it.onMediaItemTransition(items.getOrNull(currentMediaItemIndex), reason) }
        if (state != Player.STATE_IDLE) load()
    }

    /** Fetches the current item: its WAV header gives the duration; any failure is a player error. */
    private fun load() {
        val item = items[currentMediaItemIndex]
        val result = runCatching {
            val conn = URL(item.uri).openConnection() as HttpURLConnection
            try {
                if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode}")
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }
        val bytes = result.getOrElse { e ->
            changePlaying { state = Player.STATE_IDLE }
            // As ExoPlayer's prepare, the failure is reported later, on the main looper.
            val error = PlaybackException(e.message, e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            handler.post {
                listeners.toList().forEach { it.onPlaybackStateChanged(Player.STATE_IDLE) }
                listeners.toList().forEach { it.onPlayerError(error) }
            }
            return
        }
        changePlaying {
            duration = wavDurationMs(bytes)
            state = Player.STATE_READY
        }
        // ExoPlayer posts state changes to the application looper, but here READY reaches
        // listeners inside prepare or the seek call itself.
        listeners.toList().forEach { it.onPlaybackStateChanged(Player.STATE_READY) }
    }

    private fun ended() {
        changePlaying {
            positionBase = duration
            state = Player.STATE_ENDED
        }
        listeners.toList().forEach { it.onPlaybackStateChanged(Player.STATE_ENDED) }
    }

    /** Applies [change], keeping the clock and the end timer in step, and reports a change of isPlaying. */
    private fun changePlaying(change: () -> Unit) {
        val was = isPlaying
        positionBase = currentPosition
        playingSince = -1
        handler.removeCallbacks(endRunnable)
        change()
        if (isPlaying) {
            playingSince = SystemClock.elapsedRealtime()
            if (duration > 0) handler.postDelayed(endRunnable, (duration - positionBase).coerceAtLeast(0))
        }
        if (was != isPlaying) listeners.toList().forEach { it.onIsPlayingChanged(isPlaying) }
    }

    private fun wavDurationMs(bytes: ByteArray): Long {
        if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return C.TIME_UNSET
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val byteRate = header.getInt(28)
        val dataSize = header.getInt(40)
        return if (byteRate > 0) dataSize * 1000L / byteRate else C.TIME_UNSET
    }
}
