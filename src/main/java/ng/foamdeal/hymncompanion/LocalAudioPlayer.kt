/*
 * Wraps one MediaPlayer for a single file and exposes its state (ready, playing, position,
 * duration, rate, error) as Compose state. The constructor starts preparation asynchronously, and
 * play does nothing until the prepared listener sets ready. Play requests audio focus; pause,
 * completion and errors abandon it, and any focus loss pauses. Callers poll refresh for position
 * and call release when done, after which the controls return early.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

class LocalAudioPlayer(
    private val context: Context,
    file: File,
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener { if (it < 0) pause() }
        .build()
    private val player = MediaPlayer()
    /**
     * The prepared callback can arrive after release, so it checks this flag too.
     */
    private var released = false

    var ready by mutableStateOf(false)
        private set
    var playing by mutableStateOf(false)
        private set
    var position by mutableIntStateOf(0)
        private set
    var duration by mutableIntStateOf(0)
        private set
    var rate by mutableFloatStateOf(1f)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    init {
        try {
            player.setAudioAttributes(attributes)
            player.setDataSource(file.path)
            player.setOnPreparedListener {
                if (!released) {
                    // MediaPlayer reports -1 for an unknown duration; clamping keeps the seek and
                    // refresh ranges non-negative.
                    duration = it.duration.coerceAtLeast(0)
                    ready = true
                }
            }
            player.setOnCompletionListener {
                playing = false
                // Because position now equals duration, the check in play restarts the next
                // playback from 0.
                position = duration
                audioManager.abandonAudioFocusRequest(focus)
            }
            player.setOnErrorListener { _, _, _ ->
                ready = false
                playing = false
                error = "This recording cannot be played on this device. Try another audio file."
                audioManager.abandonAudioFocusRequest(focus)
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                true
            }
            player.prepareAsync()
        } catch (_: Exception) {
            error = "This recording could not be opened. Try replacing it with another audio file."
        }
    }

    fun togglePlayPause() {
        if (playing) pause() else play()
    }

    private fun play() {
        if (!ready || released) return
        if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            error = "Audio is in use. Try playing again when the other audio has stopped."
            return
        }
        try {
            // After completion, position equals duration (e.g. 180000 of 180000), so playback
            // rewinds instead of ending at once.
            if (position >= duration) player.seekTo(0)
            player.start()
            // A rate chosen while paused is applied here; pitch 1 keeps the speed change from
            // shifting pitch.
            player.playbackParams = PlaybackParams().setSpeed(rate).setPitch(1f)
            playing = true
            error = null
        } catch (_: Exception) {
            pause()
            error = "Playback could not start. Try replacing this recording."
        }
    }

    fun pause() {
        if (released) return
        // isPlaying can throw in an error state, so it is wrapped.
        if (ready) runCatching { if (player.isPlaying) player.pause() }
        playing = false
        refresh()
        audioManager.abandonAudioFocusRequest(focus)
    }

    fun seekTo(milliseconds: Int) {
        if (!ready || released) return
        // With a duration of 200000, -50 becomes 0 and 250000 becomes 200000.
        val target = milliseconds.coerceIn(0, duration)
        runCatching { player.seekTo(target) }
            .onSuccess { position = target }
            .onFailure { error = "This recording cannot seek to that position." }
    }

    fun changeRate(speed: Float) {
        // An out-of-range speed throws even after release.
        require(speed in 0.75f..1.25f)
        if (released) return
        val previous = rate
        rate = speed
        // While paused, only the rate is stored, and play applies it later.
        if (ready && playing) {
            runCatching { player.playbackParams = PlaybackParams().setSpeed(speed).setPitch(1f) }
                .onFailure {
                    // Restores the old rate so the observed value matches the player.
                    rate = previous
                    error = "This device cannot use that playback speed."
                }
        }
    }

    fun refresh() {
        if (ready && !released) {
            runCatching { player.currentPosition }
                .onSuccess { position = it.coerceIn(0, duration) }
        }
    }

    fun release() {
        if (released) return
        // Runs before released is set, so it can still stop playback and abandon focus.
        pause()
        released = true
        ready = false
        player.release()
    }
}
