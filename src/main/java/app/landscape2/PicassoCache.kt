/*
 * Drops Picasso's cached image for a file path, forcing a reload.
 */
package app.landscape2

import com.squareup.picasso.Picasso
import rs.lib.mp.file.FileEntry
import java.io.File

object PicassoCache {
    fun invalidateFile(file: FileEntry) {
        Picasso.get().invalidate(File(file.path))
    }
}
