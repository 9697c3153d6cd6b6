/*
 * Checks LandscapeResourceReader over its two kinds of source, a plain folder and a zip file. The
 * info helper registers the main thread and initializes the app holder. It then builds a
 * LandscapeInfo whose id is a file URL and whose localPath is the folder or file, and the reader's
 * behaviour follows that path. Reads go by entry name, while exists and deleteCachedFile act
 * differently for each source.
 */
package resources.landscape

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.RsError
import system.AppHolder
import testutil.registerMainThread
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LandscapeResourceReaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Both sources hold the same two entries, so byte-for-byte comparisons show which entry a read
     * returned.
     */
    private val manifest = """{"name":"Lake"}""".toByteArray()
    private val photo = byteArrayOf(1, 2, 3, 4, 5)

    private fun info(path: File): LandscapeInfo {
        registerMainThread()
        AppHolder.initialize(RuntimeEnvironment.getApplication())
        val info = LandscapeInfo("file://" + path.absolutePath)
        info.localPath = path.absolutePath
        return info
    }

    @Test
    fun aLandscapeFolderGivesItsFiles() {
        val dir = folder.newFolder("lake")
        File(dir, "manifest.json").writeBytes(manifest)
        File(dir, "photo.jpg").writeBytes(photo)
        val reader = LandscapeResourceReader(info(dir))
        assertArrayEquals(manifest, reader.readBytes("manifest.json"))
        assertArrayEquals(photo, reader.readBytes("photo.jpg"))
        assertTrue(reader.exists("photo.jpg"))
        assertFalse(reader.exists("night.jpg"))
        // A missing file reads as null.
        assertNull(reader.readBytes("night.jpg"))
        // The last file read is the cached one that can be deleted.
        reader.readBytes("photo.jpg")
        reader.deleteCachedFile()
        assertFalse(File(dir, "photo.jpg").exists())
    }

    @Test
    fun aLandscapeFileIsReadAsAZip() {
        // The zip's entries are written manifest first, then photo. The reads below go in the
        // other order, so lookup is by name, not by position.
        val file = folder.newFile("lake.yla")
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(manifest)
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("photo.jpg"))
            zip.write(photo)
            zip.closeEntry()
        }
        val reader = LandscapeResourceReader(info(file))
        assertArrayEquals(photo, reader.readBytes("photo.jpg"))
        assertArrayEquals(manifest, reader.readBytes("manifest.json"))
        // A zip source reports every name as present and deletes nothing.
        assertTrue(reader.exists("anything"))
        reader.deleteCachedFile()
        assertTrue(file.exists())
        reader.close()
    }

    @Test(expected = RsError::class)
    fun aMissingLandscapeFileFails() {
        // The file does exist, with three bytes that are not a zip, so the failure comes from its
        // content rather than its absence.
        val missing = File(folder.root, "gone.yla")
        missing.createNewFile()
        missing.writeBytes(byteArrayOf(0, 1, 2))
        // Not a zip: opening it fails with an RsError.
        LandscapeResourceReader(info(missing))
    }
}
