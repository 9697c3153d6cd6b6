/*
 * Lays out the full-size wallpaper overlay in each layout pass. An inspector background stretched
 * between side gaps sits below the top margin, with the cursor under it and the location title
 * centred on screen. Then come the status bar tint, the landscape bottom shift (portrait only),
 * dark glass and the debug monitor, before the thread controller's queue is drained and a GL
 * render requested. doInit must run first: until the background factory exists, doLayout does
 * nothing.
 */
package app.wallpaper;

import app.display.ScreenMetrics;
import app.screen.ScreenStageExtKt;

import app.landscape.widget.CursorControl;
import app.landscape.widget.StatusBarBackground;

import app.layout2.PanelControl;

import core.Logger;

import app.weather.inspector.ColorFrameControl;

import notification.WallpaperOptions;

import rs.lib.mp.color.ColorTransform;
import rs.lib.mp.gl.display.Box;
import rs.lib.mp.pixi.ColorRect;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Stage;

import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;

public class WallpaperViewController extends LayoutController {
    private BackgroundFactory backgroundFactory;

    public WallpaperViewController(Wallpaper.WallpaperEngine wallpaperEngine) {
        super(wallpaperEngine);
    }

    // Height reserved for the landscape shift; -1 when shifting is off.
    private int computeBottomInset() {
        int inset;
        if (WallpaperOptions.INSTANCE.getShift().isEnabled()) {
            // Portrait reserves the full bar height, for example 48 px; in any other orientation
            // the inset is 0 even with shifting on.
            inset = (int) (ScreenMetrics.getInstance().getBarHeight() * 1.0f);
            if (!ScreenStageExtKt.isPortrait(getStage())) {
                inset = 0;
            }
        } else {
            inset = -1;
        }
        return inset;
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Clearing the factory before children are disposed makes any later doLayout call a no-op.
        if (this.backgroundFactory != null) {
            this.backgroundFactory = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        // A null factory means doInit has not run yet or dispose has started, so nothing is laid
        // out.
        if (this.backgroundFactory != null) {
            Stage stage = wallpaperContext.getView().getStage();
            float dpiScale = stage.getUiManager().getDpiScale();
            float gap = 2.5f * dpiScale;
            // Example at a dpi scale of 2: gap 5 and controlsY = topMargin + 5 + 112.5.
            float controlsY = this.topMargin + gap + (56.25f * dpiScale);
            boolean isVisible = WallpaperOptions.INSTANCE.getInspector().isVisible();
            ColorFrameControl background = this.backgroundFactory.getBackground();
            // The background is created lazily on the first pass with the inspector visible, then
            // only shown or hidden.
            if (isVisible && background == null) {
                background = this.backgroundFactory.createBackground();
                this.controlsContainer.addChild(background);
            }
            if (background != null) {
                background.setVisible(isVisible);
            }
            if (isVisible) {
                // isVisible implies background was created above, so it is non-null here.
                background.validate();
                background.setX(gap);
                background.setY((float) Math.floor((double) controlsY));
                // Stretches across the width minus one gap per side; for example, 1080 px wide
                // with a 5 px gap gives 1070.
                background.setWidth(getWidth() - (2.0f * gap));
                // The cursor is placed below the background with one gap after it.
                controlsY = controlsY + background.getHeight() + gap;
            }
            if (this.cursorControl != null) {
                CursorControl cursorControl = this.cursorControl;
                // Centres the cursor using its current width; unlike the compact controller it is
                // not validated first, and x is truncated to an int.
                cursorControl.setX((int) ((getWidth() / 2.0f) - (cursorControl.getWidth() / 2.0f)));
                cursorControl.setY(controlsY);
            }
            LocationTitleView locationTitleView = this.locationTitle;
            if (locationTitleView.isVisible()) {
                locationTitleView.validate();
                // Centred on both axes of this controller, independent of the controls stack.
                locationTitleView.setX((float) Math.floor((double) ((getWidth() / 2.0f) - (locationTitleView.getWidth() / 2.0f))));
                locationTitleView.setY((float) Math.floor((double) ((getHeight() / 2.0f) - (locationTitleView.getHeight() / 2.0f))));
            }
            int s = (int) stage.getWidth();
            int h = (int) stage.getHeight();
            // Zero width or height stops the pass here, so nothing below runs and no render is
            // requested.
            if (s == 0 || h == 0) {
                Logger.warning("WallpaperViewController.doLayout(), stage.width=" + s + ", stage.height=" + h);
                return;
            }
            // Dark glass wins over the dark status bar option; the tint band is attached only
            // while this flag is true.
            boolean tintStatusBar = WallpaperOptions.isDarkStatusBarBackground() && !WallpaperOptions.isDarkGlass();
            StatusBarBackground statusBarBackground = getStatusBarBackground();
            DisplayUtil.nestChild(this, statusBarBackground, tintStatusBar);
            if (tintStatusBar) {
                ColorTransform.INSTANCE.tint(statusBarBackground.requestColorTransform(), 0, 1.0f);
                statusBarBackground.applyColorTransform();
                // The tint band spans the stage width and is 82 dp tall.
                statusBarBackground.setPixelSize(s, (int) (82.0f * dpiScale));
            }
            Landscape landscape = getLandscape();
            // Shifting needs portrait as well as the option, matching computeBottomInset.
            boolean shifted = WallpaperOptions.INSTANCE.getShift().isEnabled() && ScreenStageExtKt.isPortrait(getStage()) && !isShiftBlocked(landscape);
            WallpaperView view = wallpaperContext.getView();
            // Without shifting, bottomInset stays 0, so the landscape offset is just 50 dp and
            // there is no vertical shift.
            this.bottomInset = 0;
            if (shifted) {
                this.bottomInset = computeBottomInset();
            }
            // Example: inset 48 at a dpi scale of 2 gives a bottom offset of 148.
            getLandscapeContext().setBottomOffset(((float) this.bottomInset) + 50.0f * dpiScale);
            // In preview the inset still shapes the landscape offset and strip, but the view
            // itself is not moved.
            setVerticalShift(this.isPreview ? 0 : -this.bottomInset);
            Box landscapeBox = view.screen.getLandscapeHost();
            landscapeBox.setSize((float) s, (float) h);
            // The bottom strip is attached only while shifted and covers the inset band below the
            // landscape host.
            DisplayUtil.nestChild(contentLayer, this.bottomStrip, shifted);
            if (shifted) {
                this.bottomStrip.setX(0.0f);
                this.bottomStrip.setY(landscapeBox.getHeight());
                this.bottomStrip.setSize(getWidth(), (float) this.bottomInset);
                // The strip's content is offset to show the last inset-high band of the landscape.
                this.bottomStrip.setContentY(landscapeBox.getHeight() - ((float) this.bottomInset));
            }
            // Glass is never shown in preview; here it is nested directly in this controller
            // rather than in the content layer.
            boolean showGlass = WallpaperOptions.isDarkGlass() && !this.isPreview;
            if (showGlass) {
                ColorRect glassRect = getGlassRect();
                glassRect.setSize((float) s, (float) h);
                updateGlassRect(glassRect);
            }
            DisplayUtil.nestChild(this, glassLayer, showGlass);
            boolean isNanoMonitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
            PanelControl panelControl = this.nanoMonitor;
            // The debug monitor is added on first need and stays attached; later passes only
            // toggle visibility.
            if (isNanoMonitorVisible && panelControl.getParent() == null) {
                addChild(panelControl);
            }
            panelControl.setVisible(isNanoMonitorVisible);
            if (isNanoMonitorVisible) {
                panelControl.validate();
                panelControl.setX(0.0f);
                // Positioned at the left edge, starting at half the stage height in whole pixels.
                panelControl.setY((float) ((int) (((float) h) / 2.0f)));
            }
            // Queued work runs before the render request so the frame reflects it.
            getThreadController().processQueue();
            wallpaperContext.getGlView().requestRender();
        }
    }

    @Override
    protected void doInit() {
        // Uses the factory whose backgrounds hide their frame.
        this.backgroundFactory = new BackgroundFactory(wallpaperContext.getGlModel());
    }
}
