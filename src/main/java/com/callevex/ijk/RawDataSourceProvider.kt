/*
 * Exposes the byte range of an asset file descriptor as a player data source, reading each
 * position relative to the descriptor's start offset; a null descriptor reports size 0 and no
 * data.
 */
package com.callevex.ijk

import android.content.res.AssetFileDescriptor
import tv.danmaku.ijk.media.player.misc.IMediaDataSource
import java.io.FileInputStream
import java.nio.ByteBuffer

/**
 * 通过AssetFileDescriptor为ijkplayer提供raw资源数据。
 */
class RawDataSourceProvider(private val descriptor: AssetFileDescriptor?) : IMediaDataSource {
    private val channel = descriptor?.let { FileInputStream(it.fileDescriptor).channel }

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        val remaining = getSize() - position
        if (channel == null || remaining <= 0) return -1
        // Clips the read to the bytes left: with length 20, a read at position 16 gets at most 4
        // bytes even if 6 are asked.
        val target = ByteBuffer.wrap(buffer, offset, minOf(size.toLong(), remaining).toInt())
        return channel.read(target, descriptor!!.startOffset + position)
    }

    override fun getSize(): Long = descriptor?.length ?: 0L

    override fun close() {
        descriptor?.close()
    }
}
