package app.ids;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Defines interface of an object with a single saved state registry.
 **/
public interface SavedStateOwner extends LifecycleOwner {
    /**
     * Returns the one registry owned by this object, so callers share that instance.
     */
    SavedStateRegistry getSavedStateRegistry();
}
