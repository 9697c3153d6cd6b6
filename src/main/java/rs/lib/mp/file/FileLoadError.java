/*
 * Holds a file path and the RsError met for it, both fixed at construction in final fields and
 * read through getters.
 */
package rs.lib.mp.file;

import rs.lib.mp.RsError;

public final class FileLoadError {
    private final RsError error;
    private final String path;

    public FileLoadError(String path, RsError error) {
        this.error = error;
        this.path = path;
    }

    public final RsError getError() {
        return this.error;
    }

    public final String getPath() {
        return this.path;
    }
}
