/*
 * Cursor control for the landscape that is made passive in every build except beta builds, and
 * otherwise behaves like its superclass.
 */
package app.wallpaper;

import app.bridge.BuildFlags;

import app.landscape.widget.CursorControl;

import yo.lib.mp.gl.landscape.core.LandscapeHost;

public class LandscapeLayer extends CursorControl {
    public LandscapeLayer(LandscapeHost landscapeHost) {
        super(landscapeHost);
        if (!BuildFlags.INSTANCE.isBeta()) {
            this.isPassive = true;
        }
    }
}
