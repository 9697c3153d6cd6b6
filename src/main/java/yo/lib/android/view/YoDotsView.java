package yo.lib.android.view;

import res.Layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of dot views where only the selected dot is marked activated.
 */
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

    public YoDotsView(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
    }

    /**
     * Nothing calls this method, so the orientation comes from the default or from XML.
     */
    private void init()
    {
        setOrientation(0);
    }

    /**
     * Takes effect only for dots made by the next setItemsCount call; existing dots keep their
     * background.
     */
    public void setDrawableRes(int i)
    {
        drawableRes = i;
    }

    /**
     * Rebuilds all dots from scratch; a count of zero or less leaves the row empty.
     */
    public void setItemsCount(int i)
    {
        removeAllViews();
        LayoutInflater layoutinflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
        for(int j = 0; j < i; j++)
        {
            View view = layoutinflater.inflate(Layouts.dotItem, this, false);
            view.setBackgroundResource(drawableRes);
            addView(view);
        }

    }

    /**
     * An index outside the range leaves every dot deactivated.
     */
    public void setSelected(int i)
    {
        int j = getChildCount();
        for(int k = 0; k < j; k++)
        {
            View view = getChildAt(k);
            boolean flag;
            if(k == i)
                flag = true;
            else
                flag = false;
            view.setActivated(flag);
        }

    }
}
