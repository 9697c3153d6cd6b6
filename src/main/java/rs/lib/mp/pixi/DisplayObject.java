package rs.lib.mp.pixi;

import rs.lib.mp.color.ColorTransform;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadManager;

import java.util.ArrayList;

/**
 * Node of the display tree: position, pivot, scale, rotation, alpha, visibility, colour transform,
 * parent and stage, coordinate conversion, hit test and motion events.
 */
public class DisplayObject {
    private String name;
    private float x;
    private float y;
    private float pivotX;
    private float pivotY;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float alpha = 1f;
    private float pseudoZ = Float.NaN;
    /**
     * Distance from the viewer in the landscape's depth units, NaN when not set.
     */
    private float distance = Float.NaN;
    private boolean visible = true;
    private boolean interactive = true;
    private boolean renderable;
    private boolean disposed;
    private boolean addingToStage;
    private boolean removingFromStage;
    private Object data;
    private Rect2 clipRect;
    private DisplayObject mask;
    private boolean updateEnabled;
    private boolean hit;
    private int color = 0xFFFFFF;
    private boolean colorTransformInvalid = true;
    private float[] colorTransform;
    private float[] compositeColorTransform;
    private float[] compositeBuffer;
    private Rect2 hitRect;
    private DisplayObjectContainer parent;
    private Stage stage;
    private final ThreadController threadController = ThreadManager.getController();
    private final Signal<PixiEvent> onMotion = new Signal<>();

    /**
     * Affine matrix [a, b, tx, c, d, ty, 0, 0, 1] from local to stage coordinates.
     */
    protected final float[] _worldTransform = new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * Reads the horizontal scale; setting it scales both axes.
     */
    public float getScale() {
        return scaleX;
    }

    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    /**
     * Radians, clockwise.
     */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float pseudoZ) {
        this.pseudoZ = pseudoZ;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The same as isVisible, for code that reads the flag as visible.
     */
    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isRenderable() {
        return renderable;
    }

    public void setRenderable(boolean renderable) {
        this.renderable = renderable;
    }

    /**
     * Whether updateWorldTransform also runs the doUpdateTransform hook (text fields lay out there).
     */
    public boolean isUpdateEnabled() {
        return updateEnabled;
    }

    public void setUpdateEnabled(boolean updateEnabled) {
        this.updateEnabled = updateEnabled;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public Rect2 getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rect2 hitRect) {
        this.hitRect = hitRect;
    }

    public DisplayObjectContainer getParent() {
        return parent;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Sets the stage of an object (and its children) that is not yet on it, such as a landscape
     * built for a stage; children added later take it from their parent.
     */
    public void setStage(Stage stage) {
        setStageDeep(stage);
    }

    /**
     * A rectangle in local coordinates outside which the object and its children are not drawn;
     * null for none.
     */
    public Rect2 getClipRect() {
        return clipRect;
    }

    public void setClipRect(Rect2 clipRect) {
        this.clipRect = clipRect;
    }

    /**
     * The clip of this object or of the nearest parent that has one, as a stage rectangle (the
     * bounds of its transformed corners); an empty rectangle when there is none.
     */
    public Rect2 getWorldClipRect() {
        for (DisplayObject d = this; d != null; d = d.getParent()) {
            Rect2 r = d.clipRect;
            if (r == null) continue;
            float[] m = d.getWorldTransform();
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            float[] xs = {r.getX(), r.getX() + r.getWidth()};
            float[] ys = {r.getY(), r.getY() + r.getHeight()};
            for (float px : xs) {
                for (float py : ys) {
                    float gx = m[0] * px + m[1] * py + m[2];
                    float gy = m[3] * px + m[4] * py + m[5];
                    minX = Math.min(minX, gx);
                    minY = Math.min(minY, gy);
                    maxX = Math.max(maxX, gx);
                    maxY = Math.max(maxY, gy);
                }
            }
            return new Rect2(minX, minY, maxX - minX, maxY - minY);
        }
        return new Rect2(0f, 0f, 0f, 0f);
    }

    /**
     * An object whose shape limits where this object is drawn (through the stencil); null for
     * none.
     */
    public DisplayObject getMask() {
        return mask;
    }

    public void setMask(DisplayObject mask) {
        this.mask = mask;
    }

    /**
     * Visible itself and through all its parents.
     */
    public boolean isWorldVisible() {
        for (DisplayObject d = this; d != null; d = d.getParent()) {
            if (!d.isVisible()) return false;
        }
        return true;
    }

    /**
     * The alpha multiplied by the alphas of all its parents.
     */
    public float getWorldAlpha() {
        float a = 1f;
        for (DisplayObject d = this; d != null; d = d.getParent()) {
            a *= d.getAlpha();
        }
        return a;
    }

    /**
     * Whatever the builder of the object attaches to it (e.g. the tree node it was built from).
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * True while doStageAdded runs.
     */
    public boolean isAddingToStage() {
        return addingToStage;
    }

    public boolean isOnStage() {
        return stage != null;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public Signal<PixiEvent> getOnMotion() {
        return onMotion;
    }

    public DisplayObjectContainer requireParent() {
        if (parent == null) throw new IllegalStateException("parent is null, name=" + name);
        return parent;
    }

    /**
     * The stage, also while the object is being added (doAdded) under a parent that is on it: its
     * own stage is set right after.
     */
    public Stage requireStage() {
        Stage s = stage != null ? stage : parent != null ? parent.getStage() : null;
        if (s == null) throw new IllegalStateException("stage is null, name=" + name);
        return s;
    }

    // colour transform

    public float[] getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(float[] colorTransform) {
        this.colorTransform = colorTransform;
        invalidateColorTransform();
    }

    /**
     * The own transform, created as identity on first request; call setColorTransform (or
     * applyColorTransform) after changing it.
     */
    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = ColorTransform.create();
        return colorTransform;
    }

    public void applyColorTransform() {
        invalidateColorTransform();
    }

    /**
     * Sets a colour multiplier from an RGB value, keeping alpha.
     */
    public void setColor(int rgb) {
        color = rgb;
        float[] ct = requestColorTransform();
        ct[0] = ((rgb >> 16) & 0xff) / 255f;
        ct[1] = ((rgb >> 8) & 0xff) / 255f;
        ct[2] = (rgb & 0xff) / 255f;
        invalidateColorTransform();
    }

    /**
     * The RGB value set last with setColor (white at first).
     */
    public int getColor() {
        return color;
    }

    /**
     * Tints the object (and so its children) with an RGB light colour.
     */
    public void setColorLight(int rgb) {
        setColor(rgb);
    }

    /**
     * The light colour set last (the same value as getColor).
     */
    public int getColorLight() {
        return getColor();
    }

    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    public void setCompositeColorTransform(float[] compositeColorTransform) {
        this.compositeColorTransform = compositeColorTransform;
    }

    public boolean isColorTransformInvalid() {
        return colorTransformInvalid;
    }

    public void setColorTransformInvalid(boolean colorTransformInvalid) {
        this.colorTransformInvalid = colorTransformInvalid;
    }

    protected void invalidateColorTransform() {
        colorTransformInvalid = true;
    }

    /**
     * Combines the own transform with the parent's composite one.
     */
    protected void updateColorTransform() {
        float[] parentCt = parent != null ? parent.getCompositeColorTransform() : null;
        if (parentCt == null) {
            compositeColorTransform = colorTransform;
        } else if (colorTransform == null) {
            compositeColorTransform = parentCt;
        } else {
            if (compositeBuffer == null) compositeBuffer = ColorTransform.create();
            compositeColorTransform = ColorTransform.concat(colorTransform, parentCt, compositeBuffer);
        }
        colorTransformInvalid = false;
    }

    // transforms

    private float[] customMatrix;

    /**
     * A local matrix (TransformMatrix layout) that stands in for position, scale, rotation and
     * pivot while set; null restores them. (Actors keep their own, Actor2d.customTransform.)
     */
    public float[] getCustomMatrix() {
        return customMatrix;
    }

    public void setCustomMatrix(float[] customMatrix) {
        this.customMatrix = customMatrix;
    }

    /**
     * Tells the object that its custom matrix was changed in place.
     */
    public void customMatrixUpdated() {
        if (customMatrix != null) updateWorldTransform();
    }

    /**
     * Writes the local matrix [a, b, tx, c, d, ty] into out (6 or more floats).
     */
    public void getLocalTransform(float[] out) {
        if (customMatrix != null) {
            System.arraycopy(customMatrix, 0, out, 0, 6);
            return;
        }
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        float a = cos * scaleX;
        float b = -sin * scaleY;
        float c = sin * scaleX;
        float d = cos * scaleY;
        out[0] = a;
        out[1] = b;
        out[2] = x - (a * pivotX + b * pivotY);
        out[3] = c;
        out[4] = d;
        out[5] = y - (c * pivotX + d * pivotY);
    }

    /**
     * Recomputes the world matrix from the parent chain.
     */
    public float[] getWorldTransform() {
        float[] m = _worldTransform;
        getLocalTransform(m);
        if (parent != null) {
            float[] p = parent.getWorldTransform();
            float a = p[0] * m[0] + p[1] * m[3];
            float b = p[0] * m[1] + p[1] * m[4];
            float tx = p[0] * m[2] + p[1] * m[5] + p[2];
            float c = p[3] * m[0] + p[4] * m[3];
            float d = p[3] * m[1] + p[4] * m[4];
            float ty = p[3] * m[2] + p[4] * m[5] + p[5];
            m[0] = a;
            m[1] = b;
            m[2] = tx;
            m[3] = c;
            m[4] = d;
            m[5] = ty;
        }
        m[6] = 0f;
        m[7] = 0f;
        m[8] = 1f;
        return m;
    }

    /**
     * Brings the world matrix up to date; objects with update enabled then run doUpdateTransform.
     */
    public void updateWorldTransform() {
        getWorldTransform();
        if (updateEnabled) doUpdateTransform();
    }

    protected void doUpdateTransform() {
    }

    /**
     * The stage-coordinate bounds of a local rectangle (out may be r).
     */
    public Rect2 rectLocalToGlobal(Rect2 r, Rect2 out) {
        float[] m = getWorldTransform();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float[] xs = {r.getX(), r.getX() + r.getWidth()};
        float[] ys = {r.getY(), r.getY() + r.getHeight()};
        for (float px : xs) {
            for (float py : ys) {
                float gx = m[0] * px + m[1] * py + m[2];
                float gy = m[3] * px + m[4] * py + m[5];
                minX = Math.min(minX, gx);
                minY = Math.min(minY, gy);
                maxX = Math.max(maxX, gx);
                maxY = Math.max(maxY, gy);
            }
        }
        out.setBounds(minX, minY, maxX - minX, maxY - minY);
        return out;
    }

    public MutablePoint localToGlobal(MutablePoint p) {
        return localToGlobal(p, new MutablePoint());
    }

    public MutablePoint localToGlobal(MutablePoint p, MutablePoint out) {
        float[] m = getWorldTransform();
        float px = p.x;
        float py = p.y;
        out.x = m[0] * px + m[1] * py + m[2];
        out.y = m[3] * px + m[4] * py + m[5];
        return out;
    }

    public MutablePoint globalToLocal(MutablePoint p) {
        return globalToLocal(p, new MutablePoint());
    }

    public MutablePoint globalToLocal(MutablePoint p, MutablePoint out) {
        float[] m = getWorldTransform();
        float det = m[0] * m[4] - m[1] * m[3];
        float dx = p.x - m[2];
        float dy = p.y - m[5];
        if (det == 0f) {
            out.x = 0f;
            out.y = 0f;
            return out;
        }
        out.x = (m[4] * dx - m[1] * dy) / det;
        out.y = (m[0] * dy - m[3] * dx) / det;
        return out;
    }

    // hit test and motion

    /**
     * Whether a motion at stage coordinates should test this object at all.
     */
    public boolean wantHitTest() {
        return hitRect != null || onMotion.hasListeners();
    }

    /**
     * Local coordinates; true inside the hit rectangle (if any).
     */
    public boolean hitTest(float x, float y) {
        Rect2 r = hitRect;
        if (r == null) return false;
        return x >= r.getX() && x <= r.getX() + r.getWidth() && y >= r.getY() && y <= r.getY() + r.getHeight();
    }

    /**
     * Delivers a motion event to this object: the doMotion hook, then the onMotion listeners.
     */
    public void dispatchMotion(PixiEvent e) {
        MutablePoint p = globalToLocal(new MutablePoint(e.getX(), e.getY()));
        hit = hitTest(p.x, p.y);
        doMotion(e);
        if (onMotion.hasListeners()) onMotion.dispatch(e);
    }

    protected void doMotion(PixiEvent e) {
    }

    /**
     * Whether the last motion event delivered to this object was inside its hit area.
     */
    public boolean isHit() {
        return hit;
    }

    /**
     * Told when a drag starts over the object (a scroller took the motion); presses are cancelled.
     */
    public void dragged() {
    }

    // tree life cycle, driven by DisplayObjectContainer

    void attachTo(DisplayObjectContainer parent) {
        this.parent = parent;
        invalidateColorTransform();
        doAdded();
        Stage s = parent.getStage();
        if (s != null) setStageDeep(s);
    }

    void detachFromParent() {
        if (stage != null) setStageDeep(null);
        doRemoved();
        parent = null;
    }

    void setStageDeep(Stage s) {
        if (stage == s) return;
        if (s == null) {
            // An object told that it leaves the stage may leave its parent meanwhile (an autodisposed
            // actor disposes itself): it is told once, and its parent's walk goes over the children
            // as they were when it began.
            if (removingFromStage) return;
            removingFromStage = true;
            try {
                if (this instanceof DisplayObjectContainer) {
                    for (DisplayObject child : new ArrayList<>(((DisplayObjectContainer) this).getChildren())) {
                        child.setStageDeep(null);
                    }
                }
                doStageRemoved();
            } finally {
                removingFromStage = false;
            }
            stage = null;
        } else {
            stage = s;
            addingToStage = true;
            try {
                doStageAdded();
            } finally {
                addingToStage = false;
            }
            if (this instanceof DisplayObjectContainer) {
                for (DisplayObject child : ((DisplayObjectContainer) this).getChildren()) {
                    child.setStageDeep(s);
                }
            }
        }
    }

    /**
     * For the stage itself, as the root of the tree.
     */
    void setStageSelf(Stage s) {
        stage = s;
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    /**
     * Removes the object from its parent (if any) and releases it; a second call does nothing.
     */
    public void dispose() {
        if (disposed) return;
        if (parent != null) parent.removeChild(this);
        // Leaving the stage may already have disposed it.
        if (disposed) return;
        disposed = true;
        doDispose();
        onMotion.clear();
    }

    protected void doDispose() {
    }

    // rendering (the stand-in renderer draws nothing)

    public void render(MpPixiRenderer renderer) {
    }

    protected void doRender(float[] transform) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name != null ? "(" + name + ")" : "");
    }
}
