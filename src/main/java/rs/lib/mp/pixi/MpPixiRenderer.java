package rs.lib.mp.pixi;

import gl.GlApi;
import particles.GL;
import particles.ShaderFactory;
import rs.lib.mp.event.Event;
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
    private int fps;
    private int drawCount;
    private int quadCount;
    private long fpsStartTime = -1;
    private int fpsFrames;
    private boolean animationDisabled;

    /**
     * True for a renderer that draws single pictures (a screenshot, a widget): scene changes show
     * at once, without animation.
     */
    public boolean isAnimationDisabled() {
        return animationDisabled;
    }

    public void setAnimationDisabled(boolean value) {
        animationDisabled = value;
    }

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

    /**
     * Whether the stage is there to take events: created and not disposed.
     */
    public boolean isStageReady() {
        return stage != null && !stage.isDisposed();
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

    public void runOnGl(Runnable r) {
        post(r);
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
        countFrame(time);
        ticker.tick(time);
        // The animators of the renderer's thread tick from its controller's event dispatcher.
        ThreadController tc = threadController != null ? threadController : ThreadRegistry.current();
        if (tc != null) tc.getEventDispatcher().dispatch(null);
        if (stage != null) updateTransforms(stage);
        if (stage != null) updateColorTransforms(stage);
        onFrame.dispatch(null);
    }

    /**
     * Keeps the frame counters: fps from the frames of each full second (0 until one has passed),
     * draw and quad counts from the sprite batcher's last frame (0 without a GL host).
     */
    private void countFrame(long time) {
        if (fpsStartTime < 0) {
            fpsStartTime = time;
            fpsFrames = 0;
        } else {
            fpsFrames++;
            long elapsed = time - fpsStartTime;
            if (elapsed >= 1000) {
                fps = Math.round(fpsFrames * 1000f / elapsed);
                fpsStartTime = time;
                fpsFrames = 0;
            }
        }
        drawCount = renderBatch != null ? renderBatch.getLastFrameCount() : 0;
        quadCount = renderBatch != null ? renderBatch.getLastTotalCount() : 0;
    }

    /**
     * Frames a second, as counted over the last full second.
     */
    public int getFps() {
        return fps;
    }

    /**
     * Draw calls of the last frame drawn.
     */
    public int getDrawCount() {
        return drawCount;
    }

    /**
     * Quads of the last frame drawn.
     */
    public int getQuadCount() {
        return quadCount;
    }

    /**
     * Memory the textures of this renderer take, in MB.
     */
    public double getTextureMemory() {
        return getTextureManager().getTotalGpuMemory() / 1048576.0;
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

    // ---- the GL host's side (GlRenderer): its session, surface events and sprite batcher

    private SpriteBatcher renderBatch;
    private boolean running;
    private boolean active = true;
    private String contextInfo;
    private boolean separateAlphaBlend;
    private Rect2 customClipRect;
    private float[] customTransform;
    private float alphaMultiplier = 1f;
    private final float[] mvMatrix = new float[16];
    private final Signal<Object> onDropped = new Signal<>();
    private final Signal<Object> onCreated = new Signal<>();
    private final Signal<Object> onFrameRendered = new Signal<>();
    private final Signal<Object> onPaused = new Signal<>();

    /**
     * Draws the stage when the GL host has a surface; null before that.
     */
    public SpriteBatcher getRenderBatch() {
        return renderBatch;
    }

    public void setRenderBatch(SpriteBatcher renderBatch) {
        this.renderBatch = renderBatch;
    }

    /**
     * The texture manager under the names that GL code uses.
     */
    public TextureManager getGlRunner() {
        return getTextureManager();
    }

    public TextureManager getTextureCache() {
        return getTextureManager();
    }

    /**
     * True once the host has built the thread controller and the stage for its session.
     */
    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * While inactive the host renders no frames.
     */
    public void setActive(boolean active) {
        boolean paused = this.active && !active;
        this.active = active;
        if (paused) onPaused.dispatch(new Event("paused"));
    }

    /**
     * Fired when the renderer stops rendering frames (set inactive).
     */
    public Signal<Object> getOnPaused() {
        return onPaused;
    }

    /**
     * Begins a new session of the host; subclasses drop what the old surface held.
     */
    public void start() {
    }

    /**
     * Whether frames may be rendered on request now.
     */
    public boolean isRenderAllowed() {
        return active;
    }

    /**
     * Asks the host for a frame; the stand-in host has none to ask.
     */
    public void requestRedraw() {
    }

    /**
     * Finishes the GL work queued so far.
     */
    public void flushGl() {
        GlApi.INSTANCE.checkError("flushGl");
    }

    /**
     * Fired when the surface is lost, before the stage is rebuilt for the new one.
     */
    public Signal<Object> getOnDropped() {
        return onDropped;
    }

    /**
     * Fired once the stage is set up for a new surface and its size is known.
     */
    public Signal<Object> getOnCreated() {
        return onCreated;
    }

    public Signal<Object> getOnFrameRendered() {
        return onFrameRendered;
    }

    /**
     * Called by the sprite batcher when it has drawn a frame.
     */
    public void onFrameRendered() {
        onFrameRendered.dispatch(null);
    }

    /**
     * Vendor, renderer and version of the GL context, as GL reports them.
     */
    public String getContextInfo() {
        return contextInfo;
    }

    public void setContextInfo(String contextInfo) {
        this.contextInfo = contextInfo;
    }

    /**
     * Reads what the context can do: blending alpha apart from colour needs GL ES 3.
     */
    public void initGlCapabilities() {
        separateAlphaBlend = getGlVersion() >= 3;
    }

    /**
     * Whether colour buffers can hold half floats (GL_EXT_color_buffer_half_float).
     */
    public boolean isColorBufferHalfFloat() {
        String extensions = GL.getString(GL.extensions());
        return extensions != null && extensions.contains("GL_EXT_color_buffer_half_float");
    }

    /**
     * Throws (naming where) off the renderer's thread.
     */
    public void checkGlThread(String where) {
        if (threadController == null || !threadController.isCurrentThread()) {
            throw new IllegalStateException("not on the GL thread, " + where);
        }
    }

    public boolean isSeparateAlphaBlend() {
        return separateAlphaBlend;
    }

    /**
     * A clip (in stage pixels) that replaces the objects' own while set, e.g. when drawing into
     * a texture.
     */
    public Rect2 getCustomClipRect() {
        return customClipRect;
    }

    public void setCustomClipRect(Rect2 customClipRect) {
        this.customClipRect = customClipRect;
    }

    /**
     * An affine matrix [a, b, tx, c, d, ty] applied to the world transforms while set.
     */
    public float[] getCustomTransform() {
        return customTransform;
    }

    public void setCustomTransform(float[] customTransform) {
        this.customTransform = customTransform;
    }

    public float getAlphaMultiplier() {
        return alphaMultiplier;
    }

    public void setAlphaMultiplier(float alphaMultiplier) {
        this.alphaMultiplier = alphaMultiplier;
    }

    /**
     * Column-major projection from stage pixels (y down) to GL clip space, for the current size.
     */
    public float[] getMvMatrix() {
        android.opengl.Matrix.setIdentityM(mvMatrix, 0);
        if (width > 0 && height > 0) {
            mvMatrix[0] = 2f / width;
            mvMatrix[5] = -2f / height;
            mvMatrix[12] = -1f;
            mvMatrix[13] = 1f;
        }
        return mvMatrix;
    }

    /**
     * Draws a subtree outside the stage's frame (e.g. into a frame buffer): beginBatch, then
     * renderDisplayObject for each root, then endBatch. Without a surface (no sprite batcher)
     * nothing is drawn.
     */
    public void beginBatch() {
        if (renderBatch != null) renderBatch.flush();
    }

    public void renderDisplayObject(DisplayObject dob) {
        if (renderBatch != null) renderBatch.renderNode(dob);
    }

    public void endBatch() {
        if (renderBatch != null) renderBatch.flush();
    }

    /**
     * A frame at the current uptime, for a host that gives no time.
     */
    public void renderFrame() {
        renderFrame(android.os.SystemClock.uptimeMillis());
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Disposes the stage on the renderer's thread (later, when called from another thread, even
     * while paused); the renderer takes no more frames.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        Stage s = stage;
        if (s != null && threadController != null && !threadController.isCurrentThread()) {
            threadController.addIdleCallback(s::dispose);
        } else if (s != null) s.dispose();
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
