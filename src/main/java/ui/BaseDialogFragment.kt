package ui

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import core.Logger

/**
 * A dialog shown as a fragment: its dialog comes from [doCreateDialog], so it is built again after
 * a configuration change.
 */
abstract class BaseDialogFragment : DialogFragment() {
    abstract fun doCreateDialog(savedInstanceState: Bundle?): Dialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (BaseFragment.logEnabled) Logger.info(javaClass.simpleName, "onCreateDialog")
        return doCreateDialog(savedInstanceState)
    }
}
