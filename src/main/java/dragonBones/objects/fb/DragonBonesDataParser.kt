/*
 * Builds the runtime's DragonBonesData in one pass over nested tables: the file, then each
 * armature, then its bones and animations, then each animation's bone timelines and their
 * keyframes. Every bone and keyframe transform is decoded by parseTransform.
 */
package dragonBones.objects.fb

import armature.MpFbArmature
import dragonBones.objects.AnimationData
import dragonBones.objects.ArmatureData
import dragonBones.objects.BoneData
import dragonBones.objects.DBTransform
import dragonBones.objects.DragonBonesData

/**
 * Turns a skeleton file's tables (layout in [MpFbArmature]) into the armature runtime's data.
 */
object DragonBonesDataParser {
    fun parseSkeletonData(root: MpFbArmature): DragonBonesData {
        val data = DragonBonesData(root.string(0) ?: "")
        for (a in root.tables(1)) {
            val armature = ArmatureData(a.string(0) ?: "")
            for (b in a.tables(1)) {
                armature.addBone(BoneData(b.string(0) ?: "", b.string(1), parseTransform(b.table(3)), b.string(2)))
            }
            for (m in a.tables(2)) {
                // Duration and play count are 0 when absent; 0 play times means the animation
                // plays until stopped.
                val animation = AnimationData(m.string(0) ?: "", m.int(1, 0).toLong(), m.int(2, 0))
                for (line in m.tables(3)) {
                    // A timeline without a bone name is skipped with all its frames. Frames are
                    // added in file order, so the file must list them by time.
                    val bone = line.string(0) ?: continue
                    for (f in line.tables(1)) {
                        animation.addFrame(bone, f.int(0, 0).toLong(), parseTransform(f.table(1)))
                    }
                }
                armature.addAnimation(animation)
            }
            data.addArmatureData(armature)
        }
        return data
    }

    /** A missing transform is the identity. */
    private fun parseTransform(t: MpFbArmature?): DBTransform {
        val result = DBTransform()
        if (t == null) return result
        result.x = t.float(0, 0f)
        result.y = t.float(1, 0f)
        result.skewX = t.float(2, 0f)
        // A missing skewY copies skewX, so a transform with only skewX is a plain rotation.
        result.skewY = t.float(3, result.skewX)
        result.scaleX = t.float(4, 1f)
        result.scaleY = t.float(5, 1f)
        return result
    }
}
