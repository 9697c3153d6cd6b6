/*
 * Assembles the city landscape from its container and six parts, one per ground feature. Balloons
 * are added when the landscape starts rather than when it is built.
 */
package app.landscape.city;

import balloon.BalloonsPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public final class CityLandscape extends LandscapePart {
    public CityLandscape() {
        super("city_mc", null);
        add(new TowerPart("tvTower_mc"));
        add(new TowerPart("radioTower_mc"));
        add(new ChimneysPart());
        add(new CarsPart());
        add(new BridgePart());
        add(new HousesPart());
    }

    @Override // LandscapePart
    protected void doStart() {
        // The balloon width is 796 scaled by the landscape's vector scale, so it follows the
        // drawing's scale.
        BalloonsPart balloons = new BalloonsPart("balloons_mc", "kupchino_mc");
        balloons.setWidth(796 * getVectorScale());
        add(balloons);
    }
}
