/*
 * Adapts IjkMediaPlayer to the KPlayerCore contract. The constructor creates the native player and
 * attaches its callbacks and options. prepare() then picks a data source from the kind of path and
 * starts asynchronous loading. The prepared callback pauses playback, records the video size,
 * reapplies volume and looping, and notifies onKPlayerListener. The surface, holder, path, volume
 * and looping state live in fields from KPlayerCore, so reset() and the prepared callback can
 * reapply them. After release() the player is null and every call does nothing until resetPlayer()
 * builds a new one.
 */
package com.callevex.ijk

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.widget.Toast
import com.callevex.common.base.player.KPlayerCore
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class KijkPlayer(context: Context) : KPlayerCore() {


    /**
     * Null only between release() and the next resetPlayer(). Every access uses ?., so while it is
     * null the commands do nothing and the getters return 0 or false.
     */
    private var ijkPlayer: IjkMediaPlayer? = null
    init {
        this.context = context
        ijkPlayer = IjkMediaPlayer()
        // Listeners and options are set per IjkMediaPlayer instance, so resetPlayer() must repeat
        // this call for each new instance.
        initListener()
    }

    override fun initView(surface: Surface?) {
        // Kept so reset() can attach it again after IjkMediaPlayer.reset() drops the output.
        this.surface = surface
        ijkPlayer?.setSurface(surface)
    }

    override fun initView(surfaceHolder: SurfaceHolder?) {
        this.surfaceHolder = surfaceHolder
        ijkPlayer?.setDisplay(surfaceHolder)
    }

    private fun initListener() {

        // Reads screenOnWhilePlaying only when a player instance is set up; a later change takes
        // effect only after resetPlayer().
        ijkPlayer?.setScreenOnWhilePlaying(screenOnWhilePlaying)

        ijkPlayer?.setOnPreparedListener {
            // initSetting() sets start-on-prepared to 1, so pausing first leaves the decision to
            // start with the caller, after corePreparedListener fires.
            pause()
            // The size is stored before the listener is notified, so corePreparedListener can read
            // videoWidth and videoHeight.
            videoWidth = ijkPlayer!!.videoWidth
            videoHeight = ijkPlayer!!.videoHeight
            // Volume and looping come from the stored fields, so a newly prepared source keeps the
            // caller's earlier settings.
            ijkPlayer?.setVolume(volume, volume)
            ijkPlayer?.setLooping(isLooping)
            onKPlayerListener?.corePreparedListener()
            val videoInfoLog = StringBuilder("Prepared OK\n")
            videoInfoLog.append("path: ").append(mediaPath).append("\n")
            videoInfoLog.append("width: ").append(ijkPlayer?.videoWidth).append("\n")
            videoInfoLog.append("height: ").append(ijkPlayer?.videoHeight).append("\n")
            videoInfoLog.append("duration: ").append(ijkPlayer?.duration).append("\n")
            videoInfoLog.append("tag: ").append(TAG)
            Log.d(TAG, videoInfoLog.toString())

        }

        ijkPlayer?.setOnSeekCompleteListener {
            onKPlayerListener?.seekCompleteListener()
            Log.d(TAG, "Seek Complete")
        }

        ijkPlayer?.setOnCompletionListener {
            onKPlayerListener?.coreCompletionListener()
        }

        // The message carries the error code, extra value and current path. Returning false marks
        // the error as unhandled.
        ijkPlayer?.setOnErrorListener { mediaPlayer, code, extra ->
            val err = "ijk播放出错：$code $extra\n$mediaPath"
            onKPlayerListener?.coreErrorListener(err)
            false
        }

        ijkPlayer?.setOnBufferingUpdateListener { mediaPlayer, percent ->
            onKPlayerListener?.coreBufferingUpdateListener(percent)
        }

        initSetting()
    }

    /**
     * 获取音频会话ID。
     *
     * @return 音频会话ID，播放器不存在时为0。
     */
    override fun getAudioSessionId(): Int {
        // Returns 0 while no player exists.
        return ijkPlayer?.audioSessionId ?: 0
    }

    override val currentPositionMS: Long
        /**
         * 获取当前播放位置。
         *
         * @return 当前播放位置。
         */
        get() {
            // Clamps the position to the duration. For example, a position of 10500 with a
            // duration of 10000 gives 10000. When the duration is 0, any positive position gives
            // 0.
            return if ((ijkPlayer?.currentPosition
                    ?: 0L) > mediaDurationMS
            ) mediaDurationMS else (ijkPlayer?.currentPosition ?: 0L)
        }
    /**
     * Returns 0 while no player exists.
     */
    override val tcpSpeed: Long
        get() = ijkPlayer?.tcpSpeed ?: 0L
    override val mediaDurationMS: Long
        /**
         * 获取视频总时长。
         *
         * @return 当前视频总时长。
         */
        get() {
            return ijkPlayer?.duration ?: 0L
        }

    /**
     * 设置播放路径。
     *
     * @param path 设置播放路径。
     */
    override fun prepare(path: Any) {
        // The path is stored first so error messages and the prepared log report the new source.
        // stop() and reset() then clear the old source, and reset() reattaches the output.
        mediaPath = path
        stop()
        reset()

        val uri: Uri = Uri.parse(mediaPath.toString())
        // An android.resource URI is opened through the ContentResolver as an asset file
        // descriptor and passed through RawDataSourceProvider.
        if (uri.scheme != null && uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            val contentResolver = context.contentResolver
            val afd = contentResolver?.openAssetFileDescriptor(uri, "r")
            ijkPlayer?.setDataSource(RawDataSourceProvider(afd))
        } else if (headers != null) {
            val method = IjkMediaPlayer::class.java.getDeclaredMethod(
                "setDataSource", String::class.java,
                MutableMap::class.java
            )
            method.invoke(ijkPlayer, mediaPath.toString(), headers)
        } else if (path is Uri) {
            ijkPlayer?.setDataSource(context, path)
        } else if (path is String) {
            ijkPlayer?.setDataSource(mediaPath.toString())
        } else {
            // For an unsupported path type, the method returns before prepareAsync(). The player
            // stays reset with no source, and no prepared callback follows.
            Toast.makeText(context, "不支持的地址", Toast.LENGTH_SHORT).show()
            return
        }
        // prepareAsync() is called on every supported branch. Readiness is reported through the prepared
        // listener.
        ijkPlayer?.prepareAsync()
    }

    /**
     * 开始播放。
     */
    override fun start() {
        ijkPlayer?.start()
        Log.d(TAG, "开始")
    }

    /**
     * 播放暂停。
     */
    override fun pause() {

        ijkPlayer?.pause()
        Log.d(TAG, "暂停")

    }

    /**
     * 设置新的播放位置。
     *
     * @param position 新的播放位置
     */
    override fun seekTo(position: Long) {
        ijkPlayer?.seekTo(position)
    }

    /**
     * 停止播放。
     */
    override fun stop() {
        ijkPlayer?.stop()
        Log.d(TAG, "停止")

    }

    /**
     * 重置播放器。
     */
    override fun reset() {
        // IjkMediaPlayer.reset() loses the output binding. The surface is reattached only if it is
        // still valid, and the holder whenever it is non-null.
        ijkPlayer?.reset()
        if (surface?.isValid == true) {
            ijkPlayer?.setSurface(surface)
            Log.d(TAG, "surface设置成功")
        }

        if (surfaceHolder != null) {
            ijkPlayer?.setDisplay(surfaceHolder)
            Log.d(TAG, "surfaceHolder设置成功")
        }
        Log.d(TAG, "重置")

    }

    /**
     * 释放播放器资源。
     */
    override fun release() {
        // Once the player is null, later calls do nothing, and a second release() is skipped.
        if (ijkPlayer != null) {
            ijkPlayer?.release()
            ijkPlayer = null
            Log.d(TAG, "释放")

        }
    }

    /**
     * @param volume 设置音量
     */
    override fun setVolumes(volume: Float) {
        ijkPlayer?.setVolume(volume, volume)
        Log.d(TAG, "设置音量:$volume")
    }

    /**
     * @param speed 播放倍速
     */
    override fun playSpeed(speed: Float) {
        ijkPlayer?.setSpeed(speed)
    }

    fun setScalingMode(scalingMode: Int) {
        // Only the stored field changes; nothing is passed to ijkPlayer here.
        if (videoScalingMode != scalingMode) {
            videoScalingMode = scalingMode
        }
    }

    /**
     * 重置播放器
     */
    override fun resetPlayer() {
        // Builds a fresh instance with listeners and options, but the surface is not reattached.
        // That happens on the next initView() or on reset(), which prepare() calls.
        ijkPlayer?.release()
        ijkPlayer = null
        ijkPlayer = IjkMediaPlayer()
        initListener()
    }

    override val isPlaying: Boolean
        /**
         * 判断是否正在播放。
         *
         * @return true播放中，false未播放。
         */
        get() {
            return ijkPlayer?.isPlaying ?: false
        }


    /**
     * 设置ijkplayer的格式、解码与播放选项。
     */
    private fun initSetting() {
        // These options are applied once per player instance, from initListener(), before any
        // prepareAsync().
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration",
            100L
        )
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 8192L)
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L)
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering",
            0L
        )

        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L)
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1L)
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1L)

        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec_mpeg4", 1L)
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate",
            1L
        )
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change",
            1L
        )
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support",
            0L
        )
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp")
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags",
            "prefer_tcp"
        )
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "fastseek")
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek",
            1L
        )
        // A second write to the fflags key, so the format options now hold fastseek+nobuffer.
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "fastseek+nobuffer")

        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 25L)
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 30L)
        // 1024 × 1024 = 1,048,576.
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size",
            1024L * 1024
        )
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 1L)
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1L)
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration",
            100L
        )

        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1L)
        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter",
            0L
        )

        ijkPlayer?.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared",
            1L
        )

        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", "5000000")

        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "allowed_media_types", "video+audio")
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L)


        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1L)
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 5000L)

        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vol", 512L)
        ijkPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", "fcc-i420")

    }
}
