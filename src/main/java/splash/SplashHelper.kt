package splash

import app.model.AppWindow

/**
 * Holds the main window for its splash ad; the window decides when the splash shows
 * (MainActivity2.setSplashAdPendingFlag, showSplashAdOrInterstitial).
 */
class SplashHelper(val window: AppWindow)
