/*
 * Groups the first-line house, a SmokeHousePart kept in a field, with five tappable props: a bush,
 * a fence and three thuyas. The house is added first and takes this part's visibility when it is
 * built; every child gets the same numeric argument.
 */
package town.scene;

import yo.lib.mp.gl.landscape.core.LandscapePart;

import yo.lib.mp.gl.landscape.parts.TappableMaterialPart;

public final class FirstLineHouses extends LandscapePart {
    public final SmokeHousePart firstLineHouse = new SmokeHousePart("first_line_house_1", 245.0f);

    public FirstLineHouses() {
        add(this.firstLineHouse);
        this.firstLineHouse.setVisible(getVisible());
        add(new TappableMaterialPart("bush1", 245.0f));
        add(new TappableMaterialPart("fence1", 245.0f));
        add(new TappableMaterialPart("thuya1", 245.0f));
        add(new TappableMaterialPart("thuya2", 245.0f));
        add(new TappableMaterialPart("thuya3", 245.0f));
    }
}
