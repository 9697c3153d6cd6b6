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
    private int computeTopInset() {
        int i2;
        if (WallpaperOptions.INSTANCE.getShift().isEnabled()) {
            // Full bar height in portrait, 0 in landscape, so the shift reserves no space
            // sideways.
            i2 = (int) (ScreenMetrics.getInstance().getBarHeight() * 1.0f);
            if (!ScreenStageExtKt.isPortrait(getStage())) {
                i2 = 0;
            }
        } else {
            i2 = -1;
        }
        return i2;
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (this.backgroundFactory != null) {
            this.backgroundFactory = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        // Layout runs only between initialize and dispose, while backgroundFactory is set.
        if (this.backgroundFactory != null) {
            Stage stage = wallpaperContext.getView().getStage();
            float f2 = stage.getUiManager().getDpiScale();
            float f3 = 2.5f * f2;
            // Controls start below topMargin plus a gap and a 56.25 dp band; at dpi scale 2 that
            // is topMargin + 5 + 112.5.
            float f4 = this.topMargin + f3 + (56.25f * f2);
            boolean isVisible = WallpaperOptions.INSTANCE.getInspector().isVisible();
            ColorFrameControl background2 = this.backgroundFactory.getBackground();
            // The background is created lazily the first time the inspector is shown, then only
            // hidden or shown.
            if (isVisible && background2 == null) {
                background2 = this.backgroundFactory.createBackground();
                this.controlsContainer.addChild(background2);
            }
            if (background2 != null) {
                background2.setVisible(isVisible);
            }
            if (isVisible) {
                // isVisible implies background2 was created above, so it is non-null here.
                background2.validate();
                background2.setX(f3);
                background2.setY((float) Math.floor((double) f4));
                background2.setWidth(getWidth() - (2.0f * f3));
                // The cursor is placed below the background with one gap, f3, after it.
                f4 = f4 + background2.getHeight() + f3;
            }
            if (this.cursorControl != null) {
                CursorControl cursorControl = this.cursorControl;
                cursorControl.setX((int) ((getWidth() / 2.0f) - (cursorControl.getWidth() / 2.0f)));
                cursorControl.setY(f4);
            }
            LocationTitleView locationTitleView = this.locationTitle;
            if (locationTitleView.isVisible()) {
                locationTitleView.validate();
                locationTitleView.setX((float) Math.floor((double) ((getWidth() / 2.0f) - (locationTitleView.getWidth() / 2.0f))));
                locationTitleView.setY((float) Math.floor((double) ((getHeight() / 2.0f) - (locationTitleView.getHeight() / 2.0f))));
            }
            int s = (int) stage.getWidth();
            int h2 = (int) stage.getHeight();
            // A zero-sized stage stops layout here, before any pixel-sized part is set up.
            if (s == 0 || h2 == 0) {
                Logger.warning("WallpaperViewController.doLayout(), stage.width=" + s + ", stage.height=" + h2);
                return;
            }
            // The status bar tint is skipped under dark glass, which already darkens the screen.
            boolean z = WallpaperOptions.isDarkStatusBarBackground() && !WallpaperOptions.isDarkGlass();
            StatusBarBackground statusBarBackground = getStatusBarBackground();
            DisplayUtil.nestChild(this, statusBarBackground, z);
            if (z) {
                ColorTransform.INSTANCE.tint(statusBarBackground.requestColorTransform(), 0, 1.0f);
                statusBarBackground.applyColorTransform();
                // The bar strip is 82 dp tall; at scale 2 it is 164 px.
                statusBarBackground.setPixelSize(s, (int) (82.0f * f2));
            }
            Landscape landscape = getLandscape();
            // Shifting needs portrait as well as the option, matching computeTopInset.
            boolean z2 = WallpaperOptions.INSTANCE.getShift().isEnabled() && ScreenStageExtKt.isPortrait(getStage()) && !isShiftBlocked(landscape);
            WallpaperView view = wallpaperContext.getView();
            this.bottomInset = 0;
            if (z2) {
                this.bottomInset = computeTopInset();
            }
            // The landscape keeps 50 dp of bottom offset beyond the inset; with a 48 px inset at
            // scale 2 that is 148.
            getLandscapeContext().setBottomOffset(((float) this.bottomInset) + 50.0f * f2);
            // Preview never shifts, though the inset still sizes the strip.
            setVerticalShift(this.isPreview ? 0 : -this.bottomInset);
            Box landscapeBox = view.screen.getLandscapeHost();
            landscapeBox.setSize((float) s, (float) h2);
            DisplayUtil.nestChild(contentLayer, this.bottomStrip, z2);
            if (z2) {
                this.bottomStrip.setX(0.0f);
                this.bottomStrip.setY(landscapeBox.getHeight());
                this.bottomStrip.setSize(getWidth(), (float) this.bottomInset);
                // The strip shows the landscape's bottom band of bottomInset height below the
                // landscape box.
                this.bottomStrip.setContentY(landscapeBox.getHeight() - ((float) this.bottomInset));
            }
            boolean z3 = WallpaperOptions.isDarkGlass() && !this.isPreview;
            if (z3) {
                ColorRect glassRect = getGlassRect();
                glassRect.setSize((float) s, (float) h2);
                updateGlassRect(glassRect);
            }
            // Here the glass layer is nested in this controller, above content.
            DisplayUtil.nestChild(this, glassLayer, z3);
            boolean isNanoMonitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
            PanelControl panelControl = this.nanoMonitor;
            if (isNanoMonitorVisible && panelControl.getParent() == null) {
                addChild(panelControl);
            }
            panelControl.setVisible(isNanoMonitorVisible);
            if (isNanoMonitorVisible) {
                panelControl.validate();
                panelControl.setX(0.0f);
                // The debug monitor sits at half the stage height, truncated to a whole pixel.
                panelControl.setY((float) ((int) (((float) h2) / 2.0f)));
            }
            // Pending main-queue work is flushed before asking for a render, so the frame reflects
            // it.
            getThreadController().processQueue();
            wallpaperContext.getGlView().requestRender();
        }
    }

    @Override
    protected void doInit() {
        // Setting the factory enables doLayout.
        this.backgroundFactory = new BackgroundFactory(wallpaperContext.getGlModel());
    }
}
