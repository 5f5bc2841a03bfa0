// Stand-in for ijkplayer, which no registry here serves: hands each call on to android.media.MediaPlayer.
package tv.danmaku.ijk.media.player

import android.content.Context
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.TrafficStats
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import tv.danmaku.ijk.media.player.misc.IMediaDataSource

class IjkMediaPlayer {
    private val player = MediaPlayer()
    private val options = HashMap<String, Any>()
    private var onPrepared: ((IjkMediaPlayer) -> Unit)? = null
    private var rxBytes = TrafficStats.getUidRxBytes(Process.myUid())
    private var rxTime = SystemClock.elapsedRealtime()

    init {
        player.setOnPreparedListener {
            // Only this option, and only when set to 1, has any effect in this stub; every other
            // option is merely stored, whereas ijkplayer hands options to its native engine.
            if (options["$OPT_CATEGORY_PLAYER:start-on-prepared"] == 1L) it.start()
            onPrepared?.invoke(this)
        }
    }

    val videoWidth get() = player.videoWidth
    val videoHeight get() = player.videoHeight
    val duration get() = player.duration.toLong()
    val currentPosition get() = player.currentPosition.toLong()
    val audioSessionId get() = player.audioSessionId
    val isPlaying get() = player.isPlaying

    /** Bytes per second that this app received since the previous call. */
    val tcpSpeed: Long
        get() {
            // This stub counts every byte the app received, via TrafficStats, while ijkplayer
            // reports the speed of its own network reads.
            val bytes = TrafficStats.getUidRxBytes(Process.myUid())
            val time = SystemClock.elapsedRealtime()
            val speed = if (time > rxTime) (bytes - rxBytes) * 1000 / (time - rxTime) else 0L
            rxBytes = bytes
            rxTime = time
            return speed
        }

    fun setOption(category: Int, name: String, value: Any) {
        options["$category:$name"] = value
    }

    fun setDataSource(path: String) = player.setDataSource(path)
    fun setDataSource(path: String, headers: Map<String, String>) = player.setDataSource(path, headers)
    fun setDataSource(context: Context, uri: Uri?) = player.setDataSource(context, uri!!)
    fun setDataSource(source: IMediaDataSource) = player.setDataSource(object : MediaDataSource() {
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int) =
            source.readAt(position, buffer, offset, size)
        override fun getSize() = source.getSize()
        override fun close() = source.close()
    })

    fun setSurface(surface: Surface?) = player.setSurface(surface)
    fun setDisplay(holder: SurfaceHolder?) = player.setDisplay(holder)
    fun setScreenOnWhilePlaying(screenOn: Boolean) = player.setScreenOnWhilePlaying(screenOn)
    fun setVolume(left: Float, right: Float) = player.setVolume(left, right)
    fun setLooping(looping: Boolean) = player.setLooping(looping)
    fun setSpeed(speed: Float) = player.setPlaybackParams(PlaybackParams().setSpeed(speed))
    fun prepareAsync() = player.prepareAsync()
    fun start() = player.start()
    fun pause() = player.pause()
    fun seekTo(position: Long) = player.seekTo(position.toInt())
    fun stop() = player.stop()
    fun reset() = player.reset()
    fun release() = player.release()

    fun setOnPreparedListener(listener: (IjkMediaPlayer) -> Unit) {
        onPrepared = listener
    }
    fun setOnSeekCompleteListener(listener: (IjkMediaPlayer) -> Unit) =
        player.setOnSeekCompleteListener { listener(this) }
    fun setOnCompletionListener(listener: (IjkMediaPlayer) -> Unit) =
        player.setOnCompletionListener { listener(this) }
    fun setOnErrorListener(listener: (IjkMediaPlayer, Int, Int) -> Boolean) =
        player.setOnErrorListener { _, what, extra -> listener(this, what, extra) }
    fun setOnBufferingUpdateListener(listener: (IjkMediaPlayer, Int) -> Unit) =
        player.setOnBufferingUpdateListener { _, percent -> listener(this, percent) }

    companion object {
        const val OPT_CATEGORY_FORMAT = 1
        const val OPT_CATEGORY_CODEC = 2
        const val OPT_CATEGORY_PLAYER = 4
    }
}
