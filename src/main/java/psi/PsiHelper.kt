package psi

import yo.app.MainActivity2

/**
 * Holds the main window for its post-splash interstitial; the window decides when one is due
 * (MainActivity2.isPsiDisplayDue).
 */
class PsiHelper(val window: MainActivity2)
