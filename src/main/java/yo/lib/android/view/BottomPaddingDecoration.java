/*
 * Adds bottom spacing beneath the last adapter item of a RecyclerView, sized once at construction
 * from an 8 dip constant.
 */
package yo.lib.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomPaddingDecoration extends RecyclerView.ItemDecoration
{

    private static final int PADDING_IN_DIPS = 8;
    private final int mPadding;

    public BottomPaddingDecoration(Context context)
    {
        // Unit 1 is dips, so 8 dips become 8 px at density 1.0 and 24 px at density 3.0.
        mPadding = (int)TypedValue.applyDimension(1, PADDING_IN_DIPS, context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerview, RecyclerView.State state)
    {
        int position = recyclerview.getChildAdapterPosition(view);
        // NO_POSITION (-1) comes back for a view with no adapter position, such as one being
        // removed, and that view gets no offset.
        if(position == -1)
            return;
        // Position 0 is skipped even when it is also the last item, so a one-item list gets no
        // padding.
        if(position == 0)
            return;
        RecyclerView.Adapter adapter = recyclerview.getAdapter();
        if(adapter != null)
        {
            int itemCount = adapter.getItemCount();
            // With itemCount 5, only position 4 is padded; the other sides of rect are left as
            // passed in.
            if(position == itemCount - 1)
                rect.bottom = mPadding;
        }
    }
}
