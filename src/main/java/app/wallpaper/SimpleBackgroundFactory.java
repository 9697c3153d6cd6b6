package app.wallpaper;

import app.model.GlModel;

import app.weather.details.GradientControl;

public class SimpleBackgroundFactory {
    private GradientControl background;
    private GlModel model;

    public SimpleBackgroundFactory(GlModel glModel) {
        this.model = glModel;
    }

    /**
     * Each call builds a new control and replaces the one getBackground returns; the caller must
     * add it to the display tree.
     */
    public GradientControl createBackground() {
        this.background = new GradientControl(this.model.getMomentModel());
        this.background.name = "background";
        this.background.isStatic = true;
        this.background.setInteractive(false);
        return this.background;
    }

    /**
     * Null until createBackground has run.
     */
    public GradientControl getBackground() {
        return this.background;
    }
}
