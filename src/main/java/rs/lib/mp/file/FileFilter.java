package rs.lib.mp.file;

/**
 * Single-method test on a FileEntry; accept returns true to keep the entry.
 */
public interface FileFilter {
   boolean accept(FileEntry entry);
}
