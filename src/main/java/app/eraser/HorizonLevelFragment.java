/*
 * Preview screen that runs SkyEraserPreviewFragment in horizon level mode.
 */
package app.eraser;

public class HorizonLevelFragment extends SkyEraserPreviewFragment {

    public HorizonLevelFragment() {
        super("HorizonLevelFragment");
        setMode(SkyEraserPreviewFragment.Mode.MODE_HORIZON_LEVEL);
    }
}
