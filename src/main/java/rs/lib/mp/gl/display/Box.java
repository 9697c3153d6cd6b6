package rs.lib.mp.gl.display;

import app.layout2.Control;

/**
 * A control that holds content: its bounds are set in one call, and its content can be shown or
 * hidden and played or paused as a whole (subclasses react in doContentVisible and doContentPlay).
 */
public class Box extends Control {
    private boolean contentVisible = true;
    private boolean contentPlay;
    private boolean invalidateOnContentVisible = true;

    /**
     * Whether showing or hiding the content lays the box out again (on by default).
     */
    public boolean isInvalidateOnContentVisible() {
        return invalidateOnContentVisible;
    }

    public void setInvalidateOnContentVisible(boolean value) {
        invalidateOnContentVisible = value;
    }

    public void setBounds(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        setSize(width, height);
    }

    public boolean isContentVisible() {
        return contentVisible;
    }

    public void setContentVisible(boolean value) {
        if (contentVisible == value) return;
        contentVisible = value;
        if (invalidateOnContentVisible) invalidate();
        doContentVisible(value);
    }

    public boolean isContentPlay() {
        return contentPlay;
    }

    public void setContentPlay(boolean value) {
        if (contentPlay == value) return;
        contentPlay = value;
        doContentPlay(value);
    }

    protected void doContentVisible(boolean visible) {
    }

    protected void doContentPlay(boolean play) {
    }
}
