/*
 * Lays out a compact variant of the wallpaper overlay each time the layout pass runs. Inspector
 * background, cursor and location title are positioned top to bottom and centred, then the pass
 * sizes the status bar tint, landscape host, bottom shift strip, dark glass and debug monitor.
 * After that it drains the thread controller's queue and requests a GL render. doInit must run
 * first: until the background factory exists, doLayout does nothing.
 */
package app.wallpaper;

import app.display.ScreenMetrics;

import app.landscape.widget.CursorControl;
import app.landscape.widget.StatusBarBackground;

import app.layout2.PanelControl;

import core.Logger;

import app.weather.inspector.ColorFrameControl;

import notification.WallpaperOptions;

import rs.lib.mp.color.ColorTransform;
import rs.lib.mp.pixi.ColorRect;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Stage;

import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeHost;
import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;

public class CompactWallpaperViewController extends LayoutController {
    private SimpleBackgroundFactory backgroundFactory;

    public CompactWallpaperViewController(Wallpaper.WallpaperEngine wallpaperEngine) {
        super(wallpaperEngine);
    }

    // Height reserved for the landscape shift; -1 when shifting is off, 0 in preview.
    private int computeBottomInset() {
        // Starts at -1, so with shifting off the caller gets -1. Example: bar height 48 with
        // shifting on gives (int)(48 * 0.75) = 36.
        int inset = -1;
        if (WallpaperOptions.INSTANCE.getShift().isEnabled()) {
            inset = (int) (ScreenMetrics.getInstance().getBarHeight() * 0.75f);
        }
        return this.isPreview ? 0 : inset;
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Dropping the factory reference before children are disposed makes any later doLayout
        // call return immediately.
        if (this.backgroundFactory != null) {
            this.backgroundFactory = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        // A null factory means doInit has not run yet or dispose has started, so the whole layout
        // is skipped.
        if (this.backgroundFactory != null) {
            Stage stage = wallpaperContext.getView().getStage();
            float dpiScale = stage.getUiManager().getDpiScale();
            // The controls stack starts 90 dp down; for example, a dpi scale of 2 gives controlsY
            // 180, a 20 px margin and a 5 px gap.
            float controlsY = 90.0f * dpiScale;
            float rightMargin = 10.0f * dpiScale;
            float gap = 2.5f * dpiScale;
            boolean isVisible = WallpaperOptions.INSTANCE.getInspector().isVisible();
            ColorFrameControl background = this.backgroundFactory.getBackground();
            // The background is created lazily the first time the inspector is visible and is kept
            // afterwards; later passes only toggle its visibility.
            if (isVisible && background == null) {
                background = this.backgroundFactory.createBackground();
                this.controlsContainer.addChild(background);
            }
            if (background != null) {
                background.setVisible(isVisible);
            }
            if (isVisible) {
                // isVisible implies background exists; it is right-aligned with a 10 dp margin
                // and keeps its own width.
                background.validate();
                // Validation first gives the background its current width. For example, a 1080 px
                // wide view, a 20 px margin and a 400 px background give x = 660.
                background.setX((float) Math.floor((double) ((getWidth() - rightMargin) - background.getWidth())));
                background.setY((float) Math.floor((double) controlsY));
                // The cursor below is stacked one gap under the background, or at the initial 90
                // dp offset when the inspector is hidden.
                controlsY = controlsY + background.getHeight() + gap;
            }
            if (this.cursorControl != null) {
                CursorControl cursorControl = this.cursorControl;
                cursorControl.validate();
                // The cursor is validated before centring so its width is current; its x is
                // truncated to an int.
                cursorControl.setX((int) ((getWidth() / 2.0f) - (cursorControl.getWidth() / 2.0f)));
                cursorControl.setY(controlsY);
            }
            LocationTitleView locationTitleView = this.locationTitle;
            if (locationTitleView.isVisible()) {
                locationTitleView.validate();
                // The title is centred on both axes of this controller, independent of the
                // controls stack.
                locationTitleView.setX((float) Math.floor((double) ((getWidth() / 2.0f) - (locationTitleView.getWidth() / 2.0f))));
                locationTitleView.setY((float) Math.floor((double) ((getHeight() / 2.0f) - (locationTitleView.getHeight() / 2.0f))));
            }
            WallpaperView view = wallpaperContext.getView();
            int s = (int) stage.getWidth();
            int h = (int) stage.getHeight();
            // A zero stage dimension skips all size-dependent layout, including the render
            // request, and only logs a warning.
            if (!(s == 0 || h == 0)) {
                // Dark glass takes precedence, so the status bar is tinted only when the dark
                // background option is on and glass is off.
                boolean tintStatusBar = WallpaperOptions.isDarkStatusBarBackground() && !WallpaperOptions.isDarkGlass();
                StatusBarBackground statusBarBackground = getStatusBarBackground();
                // nestChild attaches the status bar background when the flag is true and detaches
                // it otherwise, so it exists in the tree only while tinting is active.
                DisplayUtil.nestChild(this, statusBarBackground, tintStatusBar);
                if (tintStatusBar) {
                    ColorTransform.INSTANCE.tint(statusBarBackground.requestColorTransform(), 0, 1.0f);
                    statusBarBackground.applyColorTransform();
                    // The tinted band spans the stage width and is 82 dp tall, for example 164 px
                    // at a dpi scale of 2.
                    statusBarBackground.setPixelSize(s, (int) (82.0f * dpiScale));
                }
                LandscapeHost landscapeHost = view.screen.getLandscapeHost();
                landscapeHost.setSize((float) s, (float) h);
                Landscape landscape = landscapeHost.getLandscape();
                // Shifting needs the option to be on and the current landscape not to block it;
                // when this is false, bottomInset stays 0.
                boolean shifted = WallpaperOptions.INSTANCE.getShift().isEnabled() && !isShiftBlocked(landscape);
                this.bottomInset = 0;
                if (shifted) {
                    this.bottomInset = computeBottomInset();
                }
                // The landscape keeps 50 dp above the inset; for example, an inset of 36 and a dpi
                // scale of 2 give an offset of 136.
                landscapeHost.getContext().setBottomOffset(((float) this.bottomInset) + 50.0f * dpiScale);
                // The view moves up by the inset, except in preview where computeBottomInset
                // already returns 0.
                setVerticalShift(this.isPreview ? 0 : -this.bottomInset);
                // The bottom strip is in the content layer only while shifted, covering the inset
                // band just below the landscape host.
                DisplayUtil.nestChild(contentLayer, this.bottomStrip, shifted);
                if (shifted) {
                    this.bottomStrip.setX(0.0f);
                    this.bottomStrip.setY(landscapeHost.getHeight());
                    this.bottomStrip.setSize(getWidth(), (float) this.bottomInset);
                    // The strip's content is offset so it shows the last inset-high band of the
                    // landscape height.
                    this.bottomStrip.setContentY(landscapeHost.getHeight() - ((float) this.bottomInset));
                }
                // Dark glass is never shown in preview; the glass rect covers the whole stage and
                // is nested in the content layer.
                boolean showGlass = WallpaperOptions.isDarkGlass() && !this.isPreview;
                if (showGlass) {
                    ColorRect glassRect = getGlassRect();
                    glassRect.setSize((float) s, (float) h);
                    updateGlassRect(glassRect);
                }
                DisplayUtil.nestChild(contentLayer, glassLayer, showGlass);
                boolean isNanoMonitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
                PanelControl panelControl = this.nanoMonitor;
                // The debug monitor is added on first need and stays attached; later passes only
                // change its visibility.
                if (isNanoMonitorVisible && panelControl.getParent() == null) {
                    addChild(panelControl);
                }
                panelControl.setVisible(isNanoMonitorVisible);
                if (isNanoMonitorVisible) {
                    panelControl.validate();
                    panelControl.setX(0.0f);
                    // The monitor sits at the left edge, starting at half the stage height
                    // truncated to whole pixels.
                    panelControl.setY((float) ((int) (((float) h) / 2.0f)));
                }
                // Queued work is processed before the render request so the render sees its
                // effects.
                getThreadController().processQueue();
                wallpaperContext.getGlView().requestRender();
                return;
            }
            Logger.warning("WallpaperViewController.doLayout(), stage.width=" + s + ", stage.height=" + h);
        }
    }

    @Override
    protected void doInit() {
        // Uses the factory that leaves the frame visibility at the control's default, unlike the
        // full-size controller.
        this.backgroundFactory = new SimpleBackgroundFactory(wallpaperContext.getGlModel());
    }
}
