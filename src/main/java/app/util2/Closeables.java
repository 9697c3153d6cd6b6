/*
 * Closes a Closeable after a block has run while keeping the block's failure as the main error.
 * With no cause, a close error propagates. With a cause, a close error is added to it as
 * suppressed and not thrown. A null closeable is ignored.
 */
package app.util2;

import errors.Throwables;

import java.io.Closeable;

public abstract class Closeables {
    public static final void closeSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeError) {
                    Throwables.addSuppressed(cause, closeError);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the error unchanged, checked exceptions included, without wrapping or
            // declaring it.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
