package rs.lib.mp.pixi;

import gl.GlApi;
import particles.GL;
import particles.ShaderFactory;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadRegistry;
import timing.Ticker;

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
    private boolean disposed;
    private final Signal<Object> onResize = new Signal<>();
    private final Signal<Object> onFrame = new Signal<>();
    private final Ticker ticker = new Ticker();
    private final FrameTimer frameTimer = new FrameTimer();
    private final ShaderFactory shaderFactory = new ShaderFactory();
    private TextureManager textureManager;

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

    /**
     * The texture manager, created on first use.
     */
    public TextureManager getTextureManager() {
        if (textureManager == null) textureManager = createGlRunner();
        return textureManager;
    }

    public TextureManager textureManager() {
        return getTextureManager();
    }

    protected TextureManager createGlRunner() {
        return new TextureManager(this) {
            @Override
            public void onDispose() {
            }
        };
    }

    public FrameTimer getFrameTimer() {
        return frameTimer;
    }

    public Ticker getTicker() {
        return ticker;
    }

    public ShaderFactory getShaderFactory() {
        return shaderFactory;
    }

    public Signal<Object> getOnFrame() {
        return onFrame;
    }

    /**
     * One frame: ticks the ticker with the time given, brings the world and colour transforms of
     * the visible tree up to date and fires onFrame. Nothing is drawn.
     */
    public void renderFrame(long time) {
        ticker.tick(time);
        // The animators of the renderer's thread tick from its controller's event dispatcher.
        ThreadController tc = threadController != null ? threadController : ThreadRegistry.current();
        if (tc != null) tc.getEventDispatcher().dispatch(null);
        if (stage != null) updateTransforms(stage);
        if (stage != null) updateColorTransforms(stage);
        onFrame.dispatch(null);
    }

    private void updateTransforms(DisplayObject dob) {
        if (!dob.isVisible()) return;
        dob.updateWorldTransform();
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) {
                updateTransforms(child);
            }
        }
    }

    private void updateColorTransforms(DisplayObject dob) {
        if (!dob.isVisible()) return;
        if (dob.isColorTransformInvalid()) dob.updateColorTransform();
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) {
                updateColorTransforms(child);
            }
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Disposes the stage; the renderer takes no more frames.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (stage != null) stage.dispose();
        stage = null;
    }

    /**
     * Whether GL calls can be made now: on the renderer's thread, with the surface ready.
     */
    public boolean canRenderNow() {
        return ready && threadController != null && threadController.isCurrentThread();
    }

    /**
     * The GL ES major version of the context (the stand-in GL offers version 3).
     */
    public int getGlVersion() {
        return 3;
    }

    public int getMaxTextureSize() {
        int[] size = new int[1];
        GL.getIntegerv(GL.maxTextureSize(), size);
        return size[0];
    }

    /**
     * 0: no anisotropic filtering.
     */
    public int getMaxAnisotropy() {
        return 0;
    }

    public void checkError(String where) {
        GlApi.INSTANCE.checkError(where);
    }
}
