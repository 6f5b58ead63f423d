/*
 * Drives the audio channel as the Dart side does and checks the event calls the app sends back on
 * it, with Robolectric's ShadowMediaPlayer playing one short stream. Each test sends calls, then
 * moves the main looper's clock forward so preparation, playback and completion happen in
 * simulated time. eventsAfter returns every audio event sent so far, not only the new ones, so
 * each expected list keeps the earlier events and grows through a test.
 */
package com.daltavex.ringtones

import android.os.Looper
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioChannelTest {
    private val app = StartedApp()
    private val stream = "https://streams.example/robin.mp3"

    init {
        // The network's part: the stream lasts one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    /** The calls the app sent to Dart on the audio channel, after the main thread has run for ms. */
    private fun eventsAfter(ms: Long): List<String> {
        // idleFor moves the main looper's clock forward and runs what falls due, and that is when
        // the shadow player's prepared and completion callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
        return app.messenger.sentToDart.filter { it.first == AUDIO }.map { it.second.method }
    }

    @Test
    fun aStreamPlaysToItsEnd() {
        assertTrue(app.send(AUDIO, "play", mapOf("url" to stream)).answered)
        // After 10 ms the stream has started but is far from its one-second end, so only the start
        // has reached Dart.
        assertEquals(listOf("audio.onStart"), eventsAfter(10))
        // Another 1000 ms passes the stream's length, so the completion event follows the start.
        assertEquals(listOf("audio.onStart", "audio.onComplete"), eventsAfter(1000))
    }

    @Test
    fun pauseStopAndMuteReachDart() {
        app.send(AUDIO, "play", mapOf("url" to stream))
        eventsAfter(10)
        assertTrue(app.send(AUDIO, "pause").answered)
        // Paused, the stream does not reach its end.
        assertEquals(listOf("audio.onStart", "audio.onPause"), eventsAfter(2000))
        for (method in listOf("mute", "stop")) assertTrue(app.send(AUDIO, method).answered)
        assertEquals(listOf("audio.onStart", "audio.onPause", "audio.onMuted", "audio.onStop"), eventsAfter(0))
    }

    @Test
    fun closingTheAppReleasesThePlayer() {
        app.send(AUDIO, "play", mapOf("url" to stream))
        eventsAfter(10)
        // Pausing, stopping and destroying the activity must let the player go, since no
        // completion event appears 2000 ms later.
        app.controller.pause().stop().destroy()
        assertEquals(listOf("audio.onStart"), eventsAfter(2000))
    }

    @Test
    fun aStreamThatFailsReachesDartAsAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://streams.example/gone.mp3"), IOException("404"))
        app.send(AUDIO, "play", mapOf("url" to "https://streams.example/gone.mp3"))
        // A play call with no url must also reach Dart as an error rather than throw, so two
        // errors arrive in order.
        app.send(AUDIO, "play", emptyMap<String, Any>())
        assertEquals(listOf("audio.onError", "audio.onError"), eventsAfter(10))
        // onError sent as a method from Dart still gets an answer.
        assertTrue(app.send(AUDIO, "onError").answered)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertTrue(app.send(AUDIO, "seek").notImplemented)
    }
}
