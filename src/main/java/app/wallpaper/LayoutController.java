package app.wallpaper;

import app.display.ScreenMetrics;
import app.landscape.widget.CursorControl;
import app.landscape.widget.StatusBarBackground;
import app.layout2.PanelControl;
import landscape2.LandscapeContext;
import rs.lib.mp.pixi.ColorRect;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.wallpaper.Wallpaper;

/**
 * What both wallpaper screens lay out (see WallpaperViewController and
 * CompactWallpaperViewController): the cursor layer over the landscape, the location title, the
 * controls above them, the status bar background, the dark glass and the strip that fills the
 * bottom inset when the landscape is shifted up.
 */
public abstract class LayoutController extends WallpaperScreen {
    protected final Wallpaper.WallpaperEngine wallpaperContext;
    protected final boolean isPreview;
    protected CursorControl cursorControl;
    protected LocationTitleView locationTitle;
    /** The status bar's height: the controls start below it. */
    protected float topMargin;
    /** The height the landscape is shifted up by, in pixels. */
    protected int bottomInset;
    protected final DisplayObjectContainer controlsContainer = new DisplayObjectContainer();
    protected final DisplayObjectContainer contentLayer;
    protected final BottomStrip bottomStrip = new BottomStrip();
    protected final DisplayObjectContainer glassLayer = new DisplayObjectContainer();
    protected final PanelControl nanoMonitor = new PanelControl();
    private StatusBarBackground statusBarBackground;

    public LayoutController(Wallpaper.WallpaperEngine engine) {
        super(engine);
        this.wallpaperContext = engine;
        this.isPreview = engine.isPreview();
        this.contentLayer = getLandscapeContainer();
        this.topMargin = ScreenMetrics.getInstance().getBarHeight();
    }

    @Override
    protected void initContent() {
        cursorControl = landscapePanel;
        locationTitle = locationTitleView;
        hud.addChild(controlsContainer);
    }

    protected StatusBarBackground getStatusBarBackground() {
        if (statusBarBackground == null) {
            statusBarBackground = new StatusBarBackground();
        }
        return statusBarBackground;
    }

    /** The sky and ocean landscapes are not shifted: they have no ground to show in the inset. */
    protected boolean isShiftBlocked(Landscape landscape) {
        return isSkyLandscape(landscape);
    }

    protected void setVerticalShift(int value) {
        setOffsetY(value);
    }

    protected ColorRect getGlassRect() {
        ColorRect glass = getDarkGlass();
        if (glass.getParent() == null) {
            glassLayer.addChild(glass);
        }
        return glass;
    }

    protected void updateGlassRect(ColorRect glassRect) {
        updateDarkGlass(glassRect);
    }

    protected LandscapeContext getLandscapeContext() {
        return getStageContext();
    }

    /**
     * Fills the bottom inset under a shifted landscape with the ground's colour; contentY is the
     * top of the landscape's band that the strip continues.
     */
    public static class BottomStrip extends ColorRect {
        private float contentY;

        public BottomStrip() {
            setColor(0x000000);
            setName("bottom_strip");
        }

        public void setContentY(float value) {
            contentY = value;
        }

        public float getContentY() {
            return contentY;
        }
    }
}
