// Stand-in for ijkplayer's IMediaDataSource: ijkplayer is a native library that no registry here serves.
package tv.danmaku.ijk.media.player.misc

interface IMediaDataSource {
    fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int
    fun getSize(): Long
    fun close()
}
