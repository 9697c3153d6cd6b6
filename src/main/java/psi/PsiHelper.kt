package psi

import app.model.AppWindow

/**
 * Holds the main window for its post-splash interstitial; the window decides when one is due
 * (MainActivity2.isPsiDisplayDue).
 */
class PsiHelper(val window: AppWindow)
