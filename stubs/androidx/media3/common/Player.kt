package androidx.media3.common

/*
 * Stand-ins for androidx.media3 (served only as AARs that plain Maven cannot use): the members the
 * project calls. The player they describe is a plain state machine; see ExoPlayer.
 */

/** A media item: what to play and its id. */
class MediaItem private constructor(val mediaId: String, val uri: String) {
    class Builder {
        private var uri = ""
        private var mediaId = ""
        fun setUri(uri: String?) = apply { this.uri = uri.orEmpty() }
        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun build() = MediaItem(mediaId, uri)
    }
}

/** An error that stopped playback. */
class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
    }
}

interface Player {
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    var repeatMode: Int
    val currentMediaItemIndex: Int
    val currentPosition: Long
    val duration: Long
    val isPlaying: Boolean
    fun addListener(listener: Listener)
    fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun hasNextMediaItem(): Boolean
    fun hasPreviousMediaItem(): Boolean
    fun seekToNextMediaItem()
    fun seekToPreviousMediaItem()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val MEDIA_ITEM_TRANSITION_REASON_SEEK = 2
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
    }
}

/** The value of an unknown time, as media3 has it. */
object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
}
