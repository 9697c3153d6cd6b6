package app.feature

import androidx.appcompat.app.AlertDialog
import guide.Feature
import i18n.Strings

/**
 * Shown at the first start while the home location is not fixed: asks the user to choose the home
 * location. "Search" opens the location search for the home and completes the guide; closing the
 * dialog otherwise skips it (which ends the startup chain).
 */
class HomeLocationGuide(private val host: StartupGuideController) : Feature(host) {
    private var dialog: AlertDialog? = null

    override fun onShow() {
        val fragment = host.mainFragment
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle(Strings.translate("Home location"))
        builder.setMessage(Strings.translate("Choose your home location to see its weather."))
        builder.setCancelable(true)
        builder.setPositiveButton(Strings.translate("Search")) { _, _ ->
            complete()
            fragment.openLocationSearch(true)
        }
        builder.setNegativeButton(Strings.translate("Not now")) { _, _ -> dismiss() }
        builder.setOnDismissListener { dismiss() }
        val d = builder.create()
        dialog = d
        d.show()
    }

    override fun onDeactivate() {
        val d = dialog ?: return
        dialog = null
        d.setOnDismissListener(null)
        d.dismiss()
    }
}
