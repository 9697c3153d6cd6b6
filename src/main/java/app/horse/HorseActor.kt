/*
 * Builds horse animations from a texture atlas and wraps them in an actor whose content is a
 * TrackStack of those clips. buildAnimation picks one of two frame-count tables by role, loads
 * every frame region, and sets each clip's pivot from a density ratio. The constructor expects the
 * resulting MovieClip array and passes it through buildTrackStack, which starts on the "head_down"
 * track. While the actor lives, stopWalkFrame switches the stack to a stop-walk track; disposal
 * releases the stack before the children.
 */
package app.horse

import util.TextBreaker
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.display.MovieClipVectorSource
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.gl.display.TrackStack
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.TextureAtlas

class HorseActor(
    val role: Int,
    images: Array<MovieClip>
) : Actor2d(buildTrackStack(images)) {
    /**
     * Read by stopWalkFrame to choose the head-down stop-walk tracks over the plain ones.
     */
    var headDown = false

    /**
     * The cast holds because the constructor gives Actor2d the TrackStack built by
     * buildTrackStack.
     */
    val trackStack: TrackStack
        get() = this.content as TrackStack

    override fun doBeforeChildrenDispose() {
        trackStack.dispose()
    }

    /**
     * direction 1 selects a left track and any other value a right one, so headDown true with
     * direction 1 gives "stop_walk_head_down_left". Every read calls selectTrackByName, so it also
     * switches the stack's current track.
     */
    val stopWalkFrame: TrackScript
        get() {
            val trackName = if (headDown) {
                if (direction == 1) "stop_walk_head_down_left" else "stop_walk_head_down_right"
            } else {
                if (direction == 1) "stop_walk_left" else "stop_walk_right"
            }

            val track = trackStack.selectTrackByName(trackName)
            return TrackScript(track)
        }

    companion object {
        /**
         * Frame counts for role 0. Each name must have exactly that many indexed regions in the
         * atlas, or buildAnimation fails on the first missing frame.
         */
        private val primarySpecs: Array<ClipSpec> = arrayOf(
            ClipSpec("graze_left", 81),
            ClipSpec("graze_right", 81),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 25),
            ClipSpec("start_walk_head_down_right", 24),
            ClipSpec("stop_walk_head_down_left", 25),
            ClipSpec("stop_walk_head_down_right", 25),
            ClipSpec("start_walk_left", 16),
            ClipSpec("start_walk_right", 16),
            ClipSpec("stop_walk_left", 16),
            ClipSpec("stop_walk_right", 15),
            ClipSpec("turn", 161),
            ClipSpec("walk", 33),
            ClipSpec("walk_head_down", 81)
        )
        /**
         * Role 1 uses the same fourteen names with its own frame counts, so tracks can be selected
         * by the same names for either role.
         */
        private val secondarySpecs: Array<ClipSpec> = arrayOf(
            ClipSpec("graze_left", 51),
            ClipSpec("graze_right", 51),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 31),
            ClipSpec("start_walk_head_down_right", 31),
            ClipSpec("stop_walk_head_down_left", 31),
            ClipSpec("stop_walk_head_down_right", 31),
            ClipSpec("start_walk_left", 15),
            ClipSpec("start_walk_right", 15),
            ClipSpec("stop_walk_left", 29),
            ClipSpec("stop_walk_right", 29),
            ClipSpec("turn", 283),
            ClipSpec("walk", 49),
            ClipSpec("walk_head_down", 101)
        )

        private fun buildTrackStack(clips: Array<MovieClip>): TrackStack {
            val trackStack = TrackStack(clips)
            trackStack.name = "horse_track_stack"
            // "head_down" is the track selected before any other selection is made.
            trackStack.selectTrackByName("head_down")
            return trackStack
        }

        /**
         * Returns null only when the atlas is null. Any role other than 0 or 1 throws before a
         * region is read.
         */
        fun buildAnimation(role: Int, atlas: TextureAtlas?): MovieClipVectorSource? {
            if (atlas == null) return null

            val list = ArrayList<MovieClip>()

            val specs:Array<ClipSpec>
            when (role) {
                0 -> specs = getPrimarySpecs()
                1 -> specs = getSecondarySpecs()
                else -> throw IllegalStateException("Unexpected role=$role")
            }

            for (spec in specs) {
                val frameCount = spec.frameCount
                val textures = ArrayList<RegionImage>()
                for (f in 0 until frameCount) {
                    // Region names are the spec name, "_", and TextBreaker.formatIndex(f), for f
                    // from 0 to frameCount-1.
                    val regionImage = atlas.getRegion(spec.name + "_" + TextBreaker.formatIndex(f))
                    // A missing region throws IllegalStateException and aborts the whole build.
                    checkNotNull(regionImage)
                    textures.add(regionImage)
                }
                val images: Array<RegionImage> = textures.toTypedArray()
                val clip = MovieClip(images)
                clip.name = spec.name
                // Density comes from the first frame only; without a matching bucket the ratio
                // falls back to 1.
                var bucketIndex = densityIndexOf(images[0])
                // pivots are scaled by the atlas density relative to bucket 1
                var approximateDensity = if(bucketIndex != -1) DensityBuckets.scaleFor(bucketIndex) / DensityBuckets.scaleFor(1) else 1f
                when (role) {
                    0 -> {
                        // At density 1, role 0 gets pivotX 57*0.25 = 14.25 and pivotY 112*0.25 =
                        // 28. "turn" adds 11*0.5 = 5.5 for a pivotX of 19.75.
                        clip.pivotX = approximateDensity * 0.5f * 57.0f * 0.5f
                        clip.pivotY = approximateDensity * 0.5f * 112.0f * 0.5f
                        if (spec.name == "turn") {
                            clip.pivotX += 11.0f * approximateDensity * 0.5f
                        }
                    }
                    1 -> {
                        // At density 1, role 1 gets pivotX 236*0.0625 = 14.75 and pivotY
                        // 320*0.0625 = 20. "turn" adds 8 to pivotX (22.75) and subtracts 0.5 from
                        // pivotY (19.5).
                        clip.pivotX = approximateDensity * 0.25f * 236.0f * 0.25f
                        clip.pivotY = approximateDensity * 0.25f * 320.0f * 0.25f
                        if (spec.name == "turn") {
                            clip.pivotX += 32.0f * approximateDensity * 0.25f
                            clip.pivotY -= 2.0f * approximateDensity * 0.25f
                        }
                    }
                }

                list.add(clip)
            }
            // Clips keep the order of the spec table.
            return MovieClipVectorSource(list.toTypedArray())
        }

        /**
         * The density bucket whose scale the image's texture was made for (a texture of scale 0.5
         * was made for twice the base density), or -1 where none matches.
         */
        fun densityIndexOf(image: RegionImage): Int =
            DensityBuckets.INSTANCE.scaleFactors.indexOfFirst { it == 1f / image.baseTexture.scale }

        fun getSecondarySpecs(): Array<ClipSpec> { return secondarySpecs }

        fun getPrimarySpecs(): Array<ClipSpec> { return primarySpecs }
    }

    /**
     * Name and frame count of one animation clip.
     */
    class ClipSpec(val name: String, val frameCount: Int)
}
