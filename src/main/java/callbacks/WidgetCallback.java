package callbacks;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

/**
 * Receives the results of the widget colour picker: the colour picked for a colour box (dialog id
 * = the box's view id) and the closing of the dialog. The picker dialog reports to its activity
 * through ColorPickerDialogListener; its dismissal arrives here as onColorDialogClosed.
 */
public interface WidgetCallback extends ColorPickerDialogListener {
    void onColorDialogClosed(int dialogId);

    @Override
    default void onDialogDismissed(int dialogId) {
        onColorDialogClosed(dialogId);
    }
}
