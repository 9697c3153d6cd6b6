/*
 * A ListPreference whose one-argument constructor clears the summary provider, so a summary set
 * through setSummary is shown instead of the selected entry.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context) {
        super(context);
        setSummaryProvider(null);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the summary that callers have set themselves.
     */
    @Override
    public CharSequence getSummary() {
        return super.getSummary();
    }
}
