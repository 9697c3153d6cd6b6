package rs.lib.mp.pixi;

/**
 * Sizes of a stage's view that UI measures follow: the scale is the pixels a density-independent
 * pixel takes, so a 250 wide box is 500 pixels at scale 2.
 */
public class StageMetrics {
    private final Stage stage;

    public StageMetrics(Stage stage) {
        this.stage = stage;
    }

    public float getScale() {
        return stage.getUiManager().getDpiScale();
    }
}
