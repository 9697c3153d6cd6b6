package rs.lib.mp.pixi;

import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * The renderer as the engine sees it: the stage, its size, its thread and the work posted to it.
 * Stand-in for the GL renderer: it draws nothing (Robolectric has no GL).
 */
public class MpPixiRenderer {
    private final String name;
    private Stage stage;
    private ThreadController threadController;
    private int width;
    private int height;
    private boolean ready;
    private final Signal<Object> onResize = new Signal<>();

    public MpPixiRenderer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Stage getStage() {
        if (stage == null) throw new IllegalStateException("stage is not created, renderer=" + name);
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Fires onResize when the size changes.
     */
    public void setSize(int width, int height) {
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        onResize.dispatch(null);
    }

    public Signal<Object> getOnResize() {
        return onResize;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Runs r on the renderer's thread.
     */
    public void post(Runnable r) {
        threadController.post(r::run);
    }
}
