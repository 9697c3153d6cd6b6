package rs.lib.mp.pixi;

import rs.lib.mp.color.ColorTransform;

import app.layout2.UiManager;
import rs.lib.mp.event.Signal;

/**
 * Root of a display tree, owned by a renderer: children added here are on stage. Motion events
 * from the view go to the top-most object hit and then up through its parents.
 */
public class Stage extends DisplayObjectContainer {
    private static final java.util.List<Stage> instances = new java.util.ArrayList<>();
    private final Thread thread = Thread.currentThread();

    private final MpPixiRenderer renderer;
    private final Signal<Object> layoutChanged = new Signal<>();
    private final Signal<Object> eventDispatcher = new Signal<>();
    /**
     * Dispatched every half day while the stage lives, for work done twice a day.
     */
    private final Signal<Object> ticker = new Signal<>();
    private static final long HALF_DAY_MS = 12 * 60 * 60 * 1000L;
    private final app.bridge.Callback2 halfDayTick = new app.bridge.Callback2() {
        @Override
        public void run() {
            if (isDisposed()) return;
            ticker.dispatch(null);
            getThreadController().scheduleDelayed(this, HALF_DAY_MS);
        }
    };
    private final MutablePoint tmpPoint = new MutablePoint();
    private final float[] backgroundColor = new float[]{0f, 0f, 0f};
    private final float[] tempColorTransform = ColorTransform.create();
    private UiManager uiManager;
    private SpriteTree uiAtlas;
    private StageMetrics metrics;

    public Stage(MpPixiRenderer renderer) {
        this.renderer = renderer;
        renderer.setStage(this);
        setStageSelf(this);
        synchronized (instances) {
            instances.add(this);
        }
        getThreadController().scheduleDelayed(halfDayTick, HALF_DAY_MS);
    }

    /**
     * The stage of the current thread (a GL view's thread makes its own), else the stage created
     * last and not yet disposed, or null.
     */
    public static Stage getInstance() {
        synchronized (instances) {
            for (int i = instances.size() - 1; i >= 0; i--) {
                if (instances.get(i).thread == Thread.currentThread()) return instances.get(i);
            }
            return instances.isEmpty() ? null : instances.get(instances.size() - 1);
        }
    }

    public MpPixiRenderer getRenderer() {
        return renderer;
    }

    /**
     * The controls' context on this stage (focus, skins, validation queue), made on first use.
     */
    public UiManager getUiManager() {
        if (uiManager == null) uiManager = new UiManager(this);
        return uiManager;
    }

    public UiManager getHelper() {
        return getUiManager();
    }

    /**
     * The atlas of the UI's own textures (skins, icons), once the host has loaded it; null before.
     */
    public SpriteTree getUiAtlas() {
        return uiAtlas;
    }

    public void setUiAtlas(SpriteTree uiAtlas) {
        this.uiAtlas = uiAtlas;
    }

    /**
     * The sizes that UI measures scale with, made on first use.
     */
    public StageMetrics getMetrics() {
        if (metrics == null) metrics = new StageMetrics(this);
        return metrics;
    }

    /**
     * The size of the view the stage is shown in, in pixels.
     */
    public float getViewWidth() {
        return renderer.getWidth();
    }

    public float getViewHeight() {
        return renderer.getHeight();
    }

    public float getWidth() {
        return renderer.getWidth();
    }

    public float getHeight() {
        return renderer.getHeight();
    }

    public Signal<Object> getLayoutChanged() {
        return layoutChanged;
    }

    public Signal<Object> getTicker() {
        return ticker;
    }

    /**
     * One colour transform shared by the stage's layers: fill it and apply it at once.
     */
    public float[] getTempColorTransform() {
        return tempColorTransform;
    }

    public Signal<Object> getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Red, green and blue in 0..1.
     */
    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Delivers e to the object under its point, then to each parent up to the stage, until a
     * handler stops propagation.
     */
    public void onTouch(PixiEvent e, long tick) {
        DisplayObject target = hitTestDeep(e.getX(), e.getY(), tmpPoint);
        e.hitTarget = target;
        DisplayObject dob = target;
        while (dob != null && !e.propagationStopped) {
            dob.dispatchMotion(e);
            dob = dob.getParent();
        }
    }

    public void onScroll(ScrollEvent e) {
        eventDispatcher.dispatch(e);
    }

    public void onScale(ScaleChangeEvent e) {
        eventDispatcher.dispatch(e);
    }

    @Override
    protected void doDispose() {
        synchronized (instances) {
            instances.remove(this);
        }
        if (uiManager != null) uiManager.dispose();
        layoutChanged.clear();
        eventDispatcher.clear();
        ticker.clear();
        getThreadController().cancel(halfDayTick);
        super.doDispose();
    }

    public interface Factory {
        Stage create(MpPixiRenderer renderer);
    }
}
