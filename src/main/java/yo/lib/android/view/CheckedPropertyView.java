/*
 * Builds a vertical row that inflates a layout holding a radio button, a title and a summary, and
 * forwards its setters to those children so it acts as one checked setting item.
 */
package yo.lib.android.view;

import res.Ids;
import res.Layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class CheckedPropertyView extends LinearLayout
{

    private RadioButton myRadioButton;
    private TextView mySummary;
    private TextView myTitle;

    public CheckedPropertyView(Context context)
    {
        this(context, null, 0);
    }

    public CheckedPropertyView(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    /**
     * Both shorter constructors delegate here, so init runs exactly once per instance.
     */
    public CheckedPropertyView(Context context, AttributeSet attributeset, int defStyleAttr)
    {
        super(context, attributeset, defStyleAttr);
        init();
    }

    private void init()
    {
        ((LayoutInflater)getContext().getSystemService("layout_inflater")).inflate(Layouts.checkedPropertyView, this, true);
        myRadioButton = (RadioButton)findViewById(Ids.radioButton);
        myTitle = (TextView)findViewById(Ids.title);
        mySummary = (TextView)findViewById(Ids.summary);
        setOrientation(VERTICAL);
        // 16 is Gravity.CENTER_VERTICAL, so the children are centred vertically.
        setGravity(16);
    }

    public TextView getSummary()
    {
        return mySummary;
    }

    public TextView getTitle()
    {
        return myTitle;
    }

    /**
     * CompoundButton notifies its OnCheckedChangeListener when the state changes, so this can
     * trigger the listener set below.
     */
    public void setChecked(boolean flag)
    {
        myRadioButton.setChecked(flag);
    }

    public void setOnCheckedChangeListener(android.widget.CompoundButton.OnCheckedChangeListener oncheckedchangelistener)
    {
        myRadioButton.setOnCheckedChangeListener(oncheckedchangelistener);
    }

    public void setSummary(CharSequence charsequence)
    {
        mySummary.setText(charsequence);
    }

    public void setTitle(CharSequence charsequence)
    {
        myTitle.setText(charsequence);
    }

    /**
     * Only the top and bottom padding of the container child change, both to the same pixel value;
     * its left and right padding are kept.
     */
    public void setTopBottomPadding(int padding)
    {
        View view = findViewById(Ids.container);
        view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), padding);
    }
}
