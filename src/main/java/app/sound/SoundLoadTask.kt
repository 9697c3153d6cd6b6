/*
 * When started, loads each named file under dir into the pool in order and hands every non-null
 * player to add. A missing file ends the task with an error at once, after the files before it
 * have already been loaded.
 */
package app.sound

import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.file.FileEntry
import rs.lib.mp.file.FileSystem
import rs.lib.mp.task.TaskBase

/**
 * Loading sound instances
 */
open class SoundLoadTask(
    val pool: SoundPool2,
    val dir: FileEntry,
    val names: Array<String>
) : TaskBase() {

    override fun doStart() {
        FileSystem.onTaskStart(this)
        val names = names
        if (names.size == 0) return

        for (name in names) {
            val e = FileEntry(dir.path, name)

            if (!e.exists()) {
                errorFinish(RsError("error", Strings.translate("Error")))
                return
            }

            val path = e.path
            val instance = pool.load(path)

            val sound = instance.player

            if (sound != null) {
                add(sound)
            }
        }
    }

}
