/*
 * Drives KijkPlayer through a string URL and then a Uri under Robolectric, where the shadow media
 * player plays simulated sources and time only moves when the main looper is idled. Each source is
 * prepared, started, sought to its midpoint and left to finish, while the listener prints
 * position, duration and playing state at each event.
 */
package com.callevex.ijk

import android.net.Uri
import android.os.Looper
import com.callevex.common.base.player.OnKPlayerListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Plays two sources as an app would; run with `mvn -B test -Dtest=KijkPlayerExample`. */
@RunWith(RobolectricTestRunner::class)
class KijkPlayerExample {
    @Test
    fun play() {
        val context = RuntimeEnvironment.getApplication()
        val url = "https://example.com/movie.mp4"
        val uri = Uri.parse("https://example.com/trailer.mp4")
        // The host's part: the simulated engine learns the facts of both sources.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), MediaInfo(6000, 200))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), MediaInfo(3000, 200))
        val wait = { ms: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

        val player = KijkPlayer(context)
        val show = { event: String ->
            println("$event: ${player.currentPositionMS} / ${player.mediaDurationMS} ms, playing ${player.isPlaying}")
        }
        player.onKPlayerListener = object : OnKPlayerListener {
            override fun corePreparedListener() = show("prepared")
            override fun seekCompleteListener() = show("seek complete")
            override fun coreCompletionListener() = show("completed")
            override fun coreErrorListener(err: String) = println("error: $err")
            override fun coreBufferingUpdateListener(percent: Int) = println("buffering $percent%")
        }
        for (source in listOf(url, uri)) {
            println("== $source")
            player.prepare(source)
            // Matches the 200 ms preparation delay, so the prepared callback has run before start.
            wait(200)
            player.start()
            wait(1000)
            show("after 1 s")
            player.seekTo(player.mediaDurationMS / 2)
            // After seeking to the midpoint only 3 s or 1.5 s remain, so 10 s is enough for
            // completion to be reported before the next source.
            wait(10000)
        }
        player.release()
    }
}
