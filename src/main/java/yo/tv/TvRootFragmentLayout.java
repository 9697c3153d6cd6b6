/*
 * Frame layout that lets one owner steer focus. A search listener may replace the target of
 * directional focus search, and a child focus listener may take over focus requests into
 * descendants and hears of each child focus change. With either listener unset, the matching
 * FrameLayout behavior applies.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TvRootFragmentLayout extends FrameLayout {
    private ChildFocusListener childFocusListener;
    private FocusSearchListener focusSearchListener;

    public interface ChildFocusListener {
        public void onChildFocusChanged(View newFocus, View oldFocus);
        public boolean onRequestFocusInDescendants2(int direction, Rect previouslyFocusedRect);
    }

    public interface FocusSearchListener {
        public View onFocusSearch(View focused, int direction);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A null result from the listener falls back to the normal search, so the listener only needs
     * to answer the directions it handles.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        View found = null;
        if (focusSearchListener != null) {
            found = focusSearchListener.onFocusSearch(focused, direction);

            if (found != null) {
                return found;
            }
        }

        return super.focusSearch(focused, direction);
    }

    /**
     * With a child focus listener set, its answer replaces the default descendant focus request
     * entirely; super is not called.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (childFocusListener != null) {
            return childFocusListener.onRequestFocusInDescendants2(direction, previouslyFocusedRect);
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // The listener is told after the base class has updated focus, and receives the direct
        // child and the focused view.
        super.requestChildFocus(child, focused);

        if (childFocusListener != null) {
            childFocusListener.onChildFocusChanged(child, focused);
        }
    }

    public void setOnChildFocusListener(ChildFocusListener listener) {
        childFocusListener = listener;
    }

    public void setOnFocusSearchListener(FocusSearchListener listener) {
        focusSearchListener = listener;
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }
}
