/*
 * Creates and remembers the inspector background control bound to the model's moment model.
 * getBackground() returns null until createBackground() runs, and each createBackground() call
 * replaces the stored control with a new non-interactive one with its frame hidden.
 */
package app.wallpaper;

import app.model.GlModel;

import app.weather.inspector.ColorFrameControl;

public class BackgroundFactory {
    private ColorFrameControl background;
    private GlModel model;

    public BackgroundFactory(GlModel glModel) {
        this.model = glModel;
    }

    public ColorFrameControl createBackground() {
        this.background = new ColorFrameControl(this.model.getMomentModel());
        this.background.setName("background");
        this.background.setInteractive(false);
        this.background.setFrameVisible(false);
        return this.background;
    }

    public ColorFrameControl getBackground() {
        return this.background;
    }
}
