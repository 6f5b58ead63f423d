package player

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

/**
 * Streams one URL at a time through MediaPlayer and hands every state change to the listener.
 */
class AudioPlayerManager(private val context: Context) {
    enum class PlayerState { PLAYING, STOPPED, ERROR, PAUSED, COMPLETED, MUTED }

    private var mediaPlayer: MediaPlayer? = null
    private var listener: ((PlayerState) -> Unit)? = null

    fun setListener(listener: (PlayerState) -> Unit) {
        this.listener = listener
    }

    private fun changeState(state: PlayerState) {
        listener?.invoke(state)
    }

    /** Replaces whatever played before; PLAYING once the stream is prepared and started. */
    fun play(url: String) {
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener {
            it.start()
            changeState(PlayerState.PLAYING)
        }
        player.setOnCompletionListener { changeState(PlayerState.COMPLETED) }
        player.setOnErrorListener { _, _, _ ->
            changeState(PlayerState.ERROR)
            true
        }
        try {
            player.setDataSource(context, Uri.parse(url))
            player.prepareAsync()
        } catch (e: Exception) {
            changeState(PlayerState.ERROR)
        }
    }

    fun pause() {
        mediaPlayer?.takeIf { it.isPlaying }?.pause()
        changeState(PlayerState.PAUSED)
    }

    /** A stopped stream is let go; play starts a new one. */
    fun stop() {
        release()
        changeState(PlayerState.STOPPED)
    }

    fun mute() {
        mediaPlayer?.setVolume(0f, 0f)
        changeState(PlayerState.MUTED)
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
