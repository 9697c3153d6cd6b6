/*
 * Declares a source of PhotoData that is handed a result code and flag and reports completion
 * through a nested callback.
 */
package app.callbacks;

import landscape.photo2.PhotoData;

public interface ResultSource {
    PhotoData getPayload();

    void onResult(int i, boolean z, ResultSource.Callback callback);

    public interface Callback {
        void onComplete(PhotoData data);
    }
}
