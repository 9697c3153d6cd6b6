package rs.lib.mp.pixi;

import java.util.ArrayList;

/**
 * Display object holding an ordered list of children; later children are drawn above earlier
 * ones and are hit first.
 */
public class DisplayObjectContainer extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public ArrayList<DisplayObject> getChildren() {
        return children;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /**
     * A child of another container is taken from it first; re-adding a child here moves it to
     * the index. Index -1 adds at the end.
     */
    public void addChildAt(DisplayObject child, int index) {
        if (child == this) throw new IllegalArgumentException("can't add a container to itself");
        if (index == -1) index = child.getParent() == this ? children.size() - 1 : children.size();
        DisplayObjectContainer oldParent = child.getParent();
        if (oldParent == this) {
            children.remove(child);
            children.add(Math.min(index, children.size()), child);
            return;
        }
        if (oldParent != null) oldParent.removeChild(child);
        if (index < 0 || index > children.size()) {
            throw new IndexOutOfBoundsException("index=" + index + ", size=" + children.size());
        }
        children.add(index, child);
        child.attachTo(this);
    }

    public void removeChild(DisplayObject child) {
        if (child.getParent() != this) {
            throw new IllegalArgumentException("not a child: " + child + ", parent=" + this);
        }
        // A child already taken out (its own stage-removed hook removing it again) is left as it is.
        if (!children.remove(child)) return;
        child.detachFromParent();
    }

    public void removeChildren() {
        while (!children.isEmpty()) {
            removeChild(children.get(children.size() - 1));
        }
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    /**
     * Throws when no child has the name.
     */
    public DisplayObject getChildByName(String name) {
        DisplayObject child = getChildByNameOrNull(name);
        if (child == null) throw new IllegalStateException("child not found, name=" + name + ", parent=" + this);
        return child;
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (int i = 0; i < children.size(); i++) {
            DisplayObject child = children.get(i);
            if (name.equals(child.getName())) return child;
        }
        return null;
    }

    @Override
    protected void invalidateColorTransform() {
        super.invalidateColorTransform();
        for (int i = 0; i < children.size(); i++) {
            children.get(i).invalidateColorTransform();
        }
    }

    /**
     * Finds the top-most visible, interactive descendant (or this) that wants and passes the
     * hit test at stage coordinates.
     */
    public DisplayObject hitTestDeep(float stageX, float stageY, MutablePoint tmp) {
        if (!isVisible() || !isInteractive()) return null;
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject child = children.get(i);
            DisplayObject hit;
            if (child instanceof DisplayObjectContainer) {
                hit = ((DisplayObjectContainer) child).hitTestDeep(stageX, stageY, tmp);
            } else {
                hit = child.isVisible() && child.isInteractive() && hitsAt(child, stageX, stageY, tmp) ? child : null;
            }
            if (hit != null) return hit;
        }
        return hitsAt(this, stageX, stageY, tmp) ? this : null;
    }

    private static boolean hitsAt(DisplayObject dob, float stageX, float stageY, MutablePoint tmp) {
        if (!dob.wantHitTest()) return false;
        tmp.set(stageX, stageY);
        dob.globalToLocal(tmp, tmp);
        return dob.hitTest(tmp.x, tmp.y);
    }

    /**
     * Children are disposed after doBeforeChildrenDispose and before doDispose.
     */
    @Override
    public void dispose() {
        if (isDisposed()) return;
        doBeforeChildrenDispose();
        while (!children.isEmpty()) {
            DisplayObject child = children.get(children.size() - 1);
            child.dispose();
            if (!children.isEmpty() && children.get(children.size() - 1) == child) removeChild(child);
        }
        super.dispose();
    }

    /**
     * A drag over the container reaches every child.
     */
    @Override
    public void dragged() {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).dragged();
        }
    }

    protected void doBeforeChildrenDispose() {
    }
}
