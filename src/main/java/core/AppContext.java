/*
 * Keeps the application context in static fields for code that has none of its own, and a
 * main-looper handler made on first use. attach must run before any getter, because until then
 * they return null.
 */
package core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application's Android context, set once at start-up by attach.
 */
public final class AppContext {
    public static Context context;

    private AppContext() {
    }

    public static void attach(Context context) {
        AppContext.context = context;
        // The AppAssets getters read AppContext.context, not this field.
        AppAssets.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static Context get() {
        return context;
    }

    public static Application getApplication() {
        // Throws when the attached context isn't an Application.
        return (Application) context;
    }

    /** The context that asset files are opened from. */
    public static final class AppAssets {
        public static Context context;

        private AppAssets() {
        }

        public static Context getContext() {
            return AppContext.context;
        }

        public static Context get() {
            return AppContext.context;
        }
    }

    public static final class Threads {
        private static Handler main;

        private Threads() {
        }

        /** A handler on the main looper. */
        public static synchronized Handler main() {
            if (main == null) {
                main = new Handler(Looper.getMainLooper());
            }
            return main;
        }
    }
}
