package rs.lib.mp.gl.display

import core.Log
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer

/**
 * Holds one MovieClipPlayer per display name and shows only the selected track's clip as a child.
 */
class TrackStack(clips: Array<MovieClip>) : DisplayObjectContainer() {
    private val tracksByName: HashMap<String?, MovieClipPlayer?>
    private var selectedName: String? = null

    init {
        tracksByName = HashMap<String?, MovieClipPlayer?>()
        addClips(clips)
    }

    private fun addClips(clips: Array<MovieClip>) {
        for (clip in clips) {
            addTrack(MovieClipPlayer(clip))
        }
    }

    fun addTrack(track: MovieClipPlayer) {
        val name = track.getDisplayName()
        // Tracks without a name cannot be looked up, so they are skipped. So are duplicate names;
        // the first track with a name wins.
        if (name == null) {
            Log.i("TrackStack.add(), name missing, track.mc=" + track.getMovieClip())
            return
        }
        if (tracksByName.get(name) != null) {
            Log.i("TrackStack.add(), track is already added, name=" + name)
            return
        }
        tracksByName.put(name, track)
        // Re-adds the clip when a track arrives for a name that was selected earlier.
        if (selectedName == name) {
            addChild(track.getMovieClip())
        }
    }

    override fun doBeforeChildrenDispose() {
        clearTracks()
    }

    val selectedTrack: MovieClipPlayer?
        get() {
            val name = selectedName
            return if (name == null) null else tracksByName.get(name)
        }

    fun getTrack(name: String): MovieClipPlayer {
        return checkNotNull(findTrack(name))
    }

    fun findTrack(name: String): MovieClipPlayer? {
        return tracksByName.get(name)
    }

    /**
     * Must run on each clip's own thread. It throws partway through, after earlier tracks are
     * already disposed.
     */
    fun clearTracks() {
        val selected = selectedTrack
        if (selected != null) removeChild(selected.getMovieClip())
        for (name in tracksByName.keys) {
            val track = tracksByName.get(name)
            if (track != null) {
                if (!track.getMovieClip().getThreadController().isCurrentThread()) {
                    throw IllegalStateException("not an mc thread")
                }
                track.dispose()
            }
        }
        // The selected track is gone with the others: nothing stays selected.
        tracksByName.clear()
        selectedName = null
    }

    /**
     * Adds mc from the player into the container
     * @param track MC player to select
     */
    fun selectTrack(track: MovieClipPlayer) {
        selectTrackByName(track.getDisplayName())
    }

    /**
     * Adds mc with such name to the container.
     */
    fun selectTrackByName(name: String?): MovieClipPlayer {
        if (this.isDisposed) throw IllegalStateException("Disposed")
        // Selecting the current name again only checks that it exists; nothing is removed and
        // nothing is re-added.
        if (selectedName == name) {
            return checkNotNull(tracksByName.get(selectedName))
        }
        // A null or unknown name throws before the old track is touched, so it stays selected.
        if (name == null) {
            throw IllegalStateException("name is null")
        }
        val track = tracksByName.get(name)
            ?: throw IllegalStateException("track not found, name=" + name)
        if (selectedName != null) {
            val old = tracksByName.get(selectedName)
                ?: throw IllegalStateException("TrackStack.selectTrackByName(), not found, name=" + selectedName)
            old.setRunning(false)
            removeChild(old.getMovieClip())
        }
        selectedName = name
        addChild(track.getMovieClip())
        return track
    }
}
