package rs.lib.mp.gl.display

import rs.lib.mp.pixi.MovieClip

/**
 * The named clips of one animated figure (e.g. a horse's tracks). Each [acquire] hands out a fresh
 * set of clips over the same frames, so several figures can show at once; [release] gives one back.
 */
class MovieClipVectorSource(private val clips: Array<MovieClip>) {
    var useCount = 0
        private set
    var isDisposed = false
        private set

    /**
     * New clips with the names and pivots of the source clips, stopped on their first frame.
     */
    fun acquire(): Array<MovieClip> {
        check(!isDisposed) { "MovieClipVectorSource is disposed" }
        useCount++
        return Array(clips.size) { i ->
            val src = clips[i]
            val clip = MovieClip(src.timeline)
            clip.name = src.name
            clip.pivotX = src.pivotX
            clip.pivotY = src.pivotY
            clip
        }
    }

    fun release() {
        if (useCount > 0) useCount--
    }

    fun dispose() {
        isDisposed = true
    }

    /**
     * Told of a source when it is ready, or of null when it could not be had.
     */
    interface Listener {
        fun handle(source: MovieClipVectorSource?)
    }
}
