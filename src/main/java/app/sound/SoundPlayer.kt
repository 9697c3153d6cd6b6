package app.sound

import rs.lib.mp.task.Task2

/**
 * The native side of one sound instance: a task that finishes when the sound is loaded and ready
 * to play.
 */
abstract class SoundPlayer : Task2() {
    /**
     * The id the native player gave the loaded sound, 0 until loaded.
     */
    var nativeId = 0
        protected set
}
