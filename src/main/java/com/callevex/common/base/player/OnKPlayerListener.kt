/*
 * Callbacks a playback core invokes for prepare, seek, completion, error and buffering events.
 */
package com.callevex.common.base.player

/**
 * 播放内核事件回调。
 */
interface OnKPlayerListener {
    fun corePreparedListener()
    fun seekCompleteListener()
    fun coreCompletionListener()
    fun coreErrorListener(err: String)
    fun coreBufferingUpdateListener(percent: Int)
}
