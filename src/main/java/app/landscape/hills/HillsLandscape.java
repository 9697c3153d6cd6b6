/*
 * Builds the distant hills from the shared distance list. Each entry becomes a tappable part named
 * hill1_mc to hill4_mc, with that distance as both its depth and its parallax distance and snow
 * shown in winter. The list's order sets the numbering.
 */
package app.landscape.hills;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart;

public final class HillsLandscape extends LandscapePart {
    public HillsLandscape() {
        super("distantHills_mc", null);
        int n = HillDistances.getDistances().length;
        for (int i = 0; i < n; i++) {
            float distance = HillDistances.getDistances()[i];
            int hillNumber = i + 1;
            String materialContainer = "hill" + hillNumber + "_mc";
            TappableMaterialPart part = new TappableMaterialPart(materialContainer, distance);
            part.setParallaxDistance(distance);
            part.snowInWinter = true;
            add(part);
        }
    }
}
