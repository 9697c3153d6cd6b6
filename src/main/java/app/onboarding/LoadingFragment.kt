/*
 * Shows a plain loading layout with no buttons while the controller waits for a location, and
 * serves as the first step below API 23.
 */
package app.onboarding

import ui.BaseFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import yo.app.R

class LoadingFragment : BaseFragment() {
    init {
        uiStageTag = "LoadingFragment"
    }

    override fun hasCustomTitle(): Boolean {
        return false
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.loading_fragment, container, false)
    }
}
