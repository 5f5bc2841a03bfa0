/*
 * Tests KijkPlayer against Robolectric's shadow media player, to which the ijkplayer class
 * delegates. setUp records each MediaPlayer created, so engine and shadow refer to the newest one,
 * and turns each listener callback into a string in events for the tests to compare. Timed
 * behaviour is driven by idling the main looper, and info supplies the simulated duration and
 * preparation delay.
 */
package com.callevex.ijk

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.callevex.common.base.player.OnKPlayerListener
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KijkPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engines = ArrayList<MediaPlayer>()
    private val events = ArrayList<String>()
    /**
     * 10 s duration with a 100 ms preparation delay; the provider lambda reads this property on
     * each lookup, so reassigning it changes what later sources report.
     */
    private var info = MediaInfo(10000, 100)
    /**
     * Created on first use in setUp, after the create listener is registered, so its engine lands
     * in engines.
     */
    private val player by lazy { KijkPlayer(context) }
    private val engine get() = engines.last()
    private val shadow get() = shadowOf(engine)

    @Before
    fun setUp() {
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> engines += mediaPlayer }
        ShadowMediaPlayer.setMediaInfoProvider { info }
        player.onKPlayerListener = object : OnKPlayerListener {
            override fun corePreparedListener() { events += "prepared" }
            override fun seekCompleteListener() { events += "seek" }
            override fun coreCompletionListener() { events += "completion" }
            override fun coreErrorListener(err: String) { events += err }
            override fun coreBufferingUpdateListener(percent: Int) { events += "buffering $percent" }
        }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun prepared(path: Any = "http://host/a.mp4") {
        player.prepare(path)
        // 100 ms covers the preparation delay, so the prepared callback has run on return.
        idle(100)
    }

    /**
     * Reads the engine's private mSurfaceHolder field to see which holder is bound.
     */
    private fun boundHolder(): SurfaceHolder? = ReflectionHelpers.getField(engine, "mSurfaceHolder")

    @Test
    fun createdPlayerBindsItsPicture() {
        val holder = SurfaceView(context).holder
        player.initView(holder)
        assertSame(holder, boundHolder())
    }

    @Test
    fun prepareOpensStringUriAndHeaderSourcesAndRefusesOtherTypes() {
        for (path in listOf("http://host/a.mp4", Uri.parse("http://host/b.mp4"))) {
            player.headers = mapOf("Referer" to "http://host/")
            prepared(path)
            player.headers = null
            prepared(path)
        }
        assertEquals(List(4) { "prepared" }, events)
        // A path that is neither String nor Uri is expected to show a toast and leave the engine
        // idle.
        player.prepare(42)
        assertEquals("不支持的地址", ShadowToast.getTextOfLatestToast())
        assertEquals(State.IDLE, shadow.state)
    }

    @Test
    fun preparedSourceIsHeldPausedWithItsSizeAndTheStoredVolumeAndLooping() {
        player.volume = 0.25f
        player.isLooping = true
        player.prepare("http://host/a.mp4")
        // Set before idling, so the size is in place by the time preparation completes.
        ReflectionHelpers.setField(shadow, "videoWidth", 640)
        ReflectionHelpers.setField(shadow, "videoHeight", 360)
        idle(100)
        assertEquals(State.PAUSED, shadow.state)
        assertEquals(640 to 360, player.videoWidth to player.videoHeight)
        assertEquals(0.25f, shadow.leftVolume)
        assertTrue(engine.isLooping)
        player.start()
        assertTrue(player.isPlaying)
    }

    @Test
    fun controlsPlayback() {
        prepared()
        player.start()
        idle(1000)
        // Preparation is already over, so 1000 ms of idling after start advances the position by
        // exactly 1000.
        assertEquals(1000L to 10000L, player.currentPositionMS to player.mediaDurationMS)
        player.pause()
        assertFalse(player.isPlaying)
        player.seekTo(4000)
        idle(10)
        assertEquals(listOf("prepared", "seek"), events)
        assertEquals(4000L, player.currentPositionMS)
        player.stop()
        assertEquals(State.STOPPED, shadow.state)
        // A position past the 10000 ms duration is expected to come back capped at the duration.
        shadow.setCurrentPosition(10050)
        assertEquals(10000L, player.currentPositionMS)
    }

    @Test
    fun reportsBufferingCompletionAndErrors() {
        // 300 ms into playback, the event takes the buffering listener registered on the
        // MediaPlayer and fires it with 40.
        info.scheduleEventAtOffset(300) { mediaPlayer, _ ->
            ReflectionHelpers.getField<MediaPlayer.OnBufferingUpdateListener>(
                mediaPlayer, "mOnBufferingUpdateListener"
            ).onBufferingUpdate(mediaPlayer, 40)
        }
        prepared()
        player.start()
        idle(10000)
        assertEquals(listOf("prepared", "buffering 40", "completion"), events)
        // A fresh MediaInfo replaces the one with the buffering event, so only the error is
        // scheduled for the second source.
        info = MediaInfo(10000, 100).apply { scheduleErrorAtOffset(500, 1, -1004) }
        prepared("http://host/broken.mp4")
        player.start()
        idle(500)
        // Index 4 follows prepared, buffering 40, completion and the second prepared.
        assertEquals("ijk播放出错：1 -1004\nhttp://host/broken.mp4", events[4])
    }

    @Test
    fun adjustsPlayback() {
        prepared()
        player.setVolumes(0.5f)
        player.playSpeed(1.5f)
        player.setScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        assertEquals(0.5f to 0.5f, shadow.leftVolume to shadow.rightVolume)
        assertEquals(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, player.videoScalingMode)
    }

    @Test
    fun resetRebindsOutputReleaseDropsTheEngineAndResetPlayerWiresAFreshOne() {
        val holder = SurfaceView(context).holder
        player.initView(holder)
        prepared()
        // The output is switched to a Surface, yet after reset the holder given earlier is
        // expected to be bound again.
        player.initView(Surface(SurfaceTexture(0)))
        player.reset()
        assertEquals(State.IDLE, shadow.state)
        assertSame(holder, boundHolder())
        player.release()
        assertEquals(State.END, shadow.state)
        // After release, start must not make the player play, and the audio session reads as 0.
        player.start()
        assertFalse(player.isPlaying)
        assertEquals(0, player.getAudioSessionId())
        // The released engine is at END, so the PAUSED state below shows resetPlayer created a new
        // engine, now the last in engines.
        player.resetPlayer()
        prepared()
        assertEquals(listOf("prepared", "prepared"), events)
        assertEquals(State.PAUSED, shadow.state)
    }

    @Test
    fun reportsEngineFigures() {
        engine.audioSessionId = 7
        assertEquals(7, player.getAudioSessionId())
        // Robolectric's clock does not move between creation and this read, so the elapsed time is
        // zero and the figure is 0.
        assertEquals(0L, player.tcpSpeed)
    }
}
