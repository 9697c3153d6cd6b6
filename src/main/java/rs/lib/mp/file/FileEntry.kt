package rs.lib.mp.file

import java.io.File

/**
 * A file or directory on the disk, by path.
 */
class FileEntry(val file: File) {
    constructor(path: String) : this(File(path))

    constructor(parent: String, child: String) : this(File(parent, child))

    val path: String
        get() = file.path

    val name: String
        get() = file.name

    val fileName: String
        get() = file.name

    val absolutePath: String
        get() = file.absolutePath

    val url: String
        get() = "file://" + file.absolutePath

    fun exists(): Boolean = file.exists()

    fun isDirectory(): Boolean = file.isDirectory

    fun lastModified(): Long = file.lastModified()

    /**
     * A directory is deleted with its content.
     */
    fun delete(): Boolean = file.deleteRecursively()

    fun mkdirs(): Boolean = file.mkdirs()

    /** The file's text (UTF-8); null when it can't be read. */
    fun readText(): String? = try { file.readText() } catch (e: java.io.IOException) { null }

    /** Moves (renames) the file to [target]; false when the move failed. */
    fun moveTo(target: FileEntry): Boolean = file.renameTo(target.file)

    fun createDir(): Boolean = file.mkdirs()

    /**
     * The children of a directory; null when this is not a directory that can be read.
     */
    fun list(): Array<FileEntry>? = file.listFiles()?.map { FileEntry(it) }?.toTypedArray()

    fun listAll(): Array<FileEntry>? = list()

    fun listFiles(filter: FileFilter): Array<FileEntry>? = list()?.filter { filter.accept(it) }?.toTypedArray()

    override fun toString(): String = file.path

    companion object {
        @JvmField
        val separator: String = File.separator
    }
}
