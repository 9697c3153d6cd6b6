package app.ids;

import androidx.lifecycle.r_2;

/**
 * Defines interface of an object with a single saved state registry.
 **/
public interface SavedStateOwner extends r_2{
    /**
     * Returns the one registry owned by this object, so callers share that instance.
     */
    SavedStateRegistry getSavedStateRegistry();
}
