/*
 * Contract for building an ActivityPresenter for a given Activity.
 */
package app.presenter;

import android.app.Activity;

import presenter.ActivityPresenter;

public interface MapFactory {
    ActivityPresenter createPresenter(Activity activity);
}
