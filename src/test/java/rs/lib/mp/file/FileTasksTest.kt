/*
 * Checks the file write and text read tasks from FileTasks, each run to its end with runToFinish.
 * The write replaces an existing file and leaves no "$path.oldFile" or "$path.newFile" behind. The
 * read task reports a missing file as a failure unless isNoFileOk is set, in which case it
 * succeeds with null text.
 */
package rs.lib.mp.file

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.runToFinish
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileTasksTest {
    @get:Rule
    val tmp = TemporaryFolder()


    @Test
    fun saveReplacesFileAndLoadReadsItBack() {
        val path = File(tmp.root, "options.json").path
        File(path).writeText("old")
        // runToFinish drives the task to completion before the file is checked.
        runToFinish(FileTasks.createFileWriteTask(path, "new"))
        assertEquals("new", File(path).readText())
        assertFalse(File("$path.oldFile").exists())
        assertFalse(File("$path.newFile").exists())

        val load = FileTasks.createTextFileTask(path)
        runToFinish(load)
        assertEquals("new", load.text)
    }

    @Test
    fun missingFileFailsUnlessNoFileOk() {
        val path = File(tmp.root, "absent.json").path
        val strict = FileTasks.createTextFileTask(path)
        runToFinish(strict)
        assertFalse(strict.isSuccess)

        val lenient = FileTasks.createTextFileTask(path)
        lenient.isNoFileOk = true
        runToFinish(lenient)
        assertTrue(lenient.isSuccess)
        assertNull(lenient.text)
    }
}
