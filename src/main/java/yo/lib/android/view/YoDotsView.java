/*
 * Shows a row of dot views, one per item, each inflated from the same layout and given the
 * background set through setDrawableRes. setSelected then marks one dot activated and clears the
 * rest. setDrawableRes must be called before setItemsCount, because the background is applied only
 * when dots are created.
 */
package yo.lib.android.view;

import res.Layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class YoDotsView extends LinearLayout
{

    private int drawableRes;

    public YoDotsView(Context context)
    {
        this(context, null, 0);
    }

    public YoDotsView(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public YoDotsView(Context context, AttributeSet attributeset, int defStyleAttr)
    {
        super(context, attributeset, defStyleAttr);
    }

    private void init()
    {
        setOrientation(0);
    }

    public void setDrawableRes(int drawableRes)
    {
        this.drawableRes = drawableRes;
    }

    public void setItemsCount(int count)
    {
        // The dots are rebuilt from scratch, so any earlier selection is lost and setSelected must
        // be called again.
        removeAllViews();
        LayoutInflater layoutinflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
        for(int j = 0; j < count; j++)
        {
            // Inflating with attachToRoot false returns the dot itself, so it can be styled before
            // addView.
            View view = layoutinflater.inflate(Layouts.dotItem, this, false);
            view.setBackgroundResource(drawableRes);
            addView(view);
        }

    }

    /**
     * An index outside 0..childCount-1, such as -1, leaves every dot deactivated.
     */
    public void setSelected(int index)
    {
        int childCount = getChildCount();
        for(int k = 0; k < childCount; k++)
        {
            View view = getChildAt(k);
            boolean activated;
            if(k == index)
                activated = true;
            else
                activated = false;
            view.setActivated(activated);
        }

    }
}
