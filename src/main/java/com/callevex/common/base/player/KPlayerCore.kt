/*
 * Base for playback cores: it holds the settings and state a core shares with its callers, such as
 * output target, video size, volume, looping, source, request headers and scaling mode, and
 * declares the controls each concrete core implements. These are plain fields, so nothing here
 * applies them; a subclass decides when they take effect and reports events through
 * onKPlayerListener.
 */
package com.callevex.common.base.player

import android.content.Context
import android.media.MediaPlayer
import android.view.Surface
import android.view.SurfaceHolder

/**
 * 播放内核基类：保存播放器的公共状态，由具体内核实现播放控制。
 */
abstract class KPlayerCore {
    /**
     * Resolved from the runtime class, so each subclass logs under its own simple name.
     */
    protected val TAG: String = javaClass.simpleName

    /**
     * Must be assigned before first read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    var surface: Surface? = null
    var surfaceHolder: SurfaceHolder? = null
    var screenOnWhilePlaying = false
    var videoWidth = 0
    var videoHeight = 0
    var volume = 1f
    var isLooping = false
    var onKPlayerListener: OnKPlayerListener? = null
    var mediaPath: Any? = null
    var headers: Map<String, String>? = null
    var videoScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT

    abstract fun initView(surface: Surface?)
    abstract fun initView(surfaceHolder: SurfaceHolder?)
    abstract fun getAudioSessionId(): Int
    abstract val currentPositionMS: Long
    abstract val tcpSpeed: Long
    abstract val mediaDurationMS: Long
    abstract val isPlaying: Boolean
    abstract fun prepare(path: Any)
    abstract fun start()
    abstract fun pause()
    abstract fun seekTo(position: Long)
    abstract fun stop()
    abstract fun reset()
    abstract fun release()
    abstract fun setVolumes(volume: Float)
    abstract fun playSpeed(speed: Float)
    abstract fun resetPlayer()
}
