/*
 * Tells whether a configuration's UI-mode night bits equal night-yes.
 */
@file:JvmName("ConfigUtils")

package app.device

import android.content.res.Configuration

val Configuration.isNightMode: Boolean
  get() = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
