/*
 * Shows the location title centred on the wallpaper for a short time after the location changes. A
 * location change listener updates the label only while the stage renderer is active and the
 * formatted title differs. It then restyles the label from the UI manager, shows it, and restarts
 * a two-second one-shot timer whose tick hides the label again. The owner controller is
 * invalidated so its layout positions the title. Dispose unregisters both listeners and releases
 * the timer.
 */
package app.wallpaper;

import tooltip.ChildLayoutContainer;

import app.layout.HorizontalLayout;
import app.layout.LayoutTransformer;

import app.layout2.UiManager;

import app.menu.TextField;
import app.menu.TextFieldFactory;

import timer.DelayTimer;

import util.Check;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.location.Location;

public class LocationTitleView extends ChildLayoutContainer {
    /**
     * Runs when the one-shot delay timer fires and only hides the label; the title text is kept,
     * so an unchanged title later is not shown again.
     */
    private EventListener hideListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onTimerFired((Event) event);
        }

        public void onTimerFired(Event event) {
            LocationTitleView.this.titleLabel.setVisible(false);
        }
    };
    private EventListener locationChangeListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onLocationChange((Event) event);
        }

        public void onLocationChange(Event event) {
            Location location = LocationTitleView.this.owner.wallpaperContext.getGlModel().getLocation();
            location.getId();
            // Changes that arrive while the renderer is inactive are ignored, so the label can
            // keep an older title until the next change.
            if (LocationTitleView.this.getStage().getRenderer().isActive()) {
                if (location.getInfo() != null) {
                    String formatTitle = location.getInfo().formatTitle();
                    // Only a new title text resets visibility, style and the timer; the owner is
                    // invalidated in both cases.
                    if (!Check.INSTANCE.equal(LocationTitleView.this.titleLabel.getText(), formatTitle)) {
                        LocationTitleView.this.titleLabel.setText(formatTitle);
                        LocationTitleView.this.titleLabel.setVisible(true);
                        LocationTitleView.this.applyTextStyle();
                        LocationTitleView.this.invalidate();
                        // Stopping before starting restarts the full two-second delay when titles
                        // change in quick succession.
                        LocationTitleView.this.hideTimer.stop();
                        LocationTitleView.this.hideTimer.start();
                    }
                    LocationTitleView.this.owner.invalidate();
                    return;
                }
                // An active renderer with a location that has no info is treated as an error, and
                // the message includes both ids.
                throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
            }
        }
    };
    private LayoutController owner;
    private DelayTimer hideTimer;
    public TextField titleLabel;

    public LocationTitleView(LayoutController layoutController) {
        super(createDefaultStyle());
        this.owner = layoutController;
        this.titleLabel = TextFieldFactory.INSTANCE.create(layoutController.getStage().getUiManager().getRequiredController().getMediumFontStyle());
        this.titleLabel.setText("");
        addChild(this.titleLabel);
        // Fires once after 2000 ms; the onTick listener hides the label.
        this.hideTimer = new DelayTimer(2000L, 1);
        this.hideTimer.onTick.add2(this.hideListener);
        // Registered on the model's location for the lifetime of this view and removed in
        // doDispose.
        this.owner.wallpaperContext.getGlModel().getLocation().onChange.add2(this.locationChangeListener);
    }

    private static LayoutTransformer createDefaultStyle() {
        return new HorizontalLayout();
    }

    private void applyTextStyle() {
        // Without a stage there is no UI manager, so the label keeps its previous color and alpha.
        if (getStage() != null) {
            UiManager uiManager = getStage().getUiManager();
            int intProperty = uiManager.getIntProperty("color");
            float floatProperty = uiManager.getFloatProperty("alpha");
            this.titleLabel.setColor(intProperty);
            this.titleLabel.setAlpha(floatProperty);
        }
    }

    @Override
    protected void doDispose() {
        // Unregisters the listeners before disposing the timer so neither callback runs against
        // released state.
        this.owner.wallpaperContext.getGlModel().getLocation().onChange.remove2(this.locationChangeListener);
        this.hideTimer.onTick.remove2(this.hideListener);
        this.hideTimer.dispose();
        this.hideTimer = null;
    }
}
