/*
 * Groups the café scene pieces: a GarlandHousePart kept in the cafe field, then six tappable props
 * (four chairs and two tables), all added as children in this order with the same numeric
 * argument. The café house takes this part's visibility when it is built.
 */
package town.scene;

import yo.lib.mp.gl.landscape.core.LandscapePart;

import yo.lib.mp.gl.landscape.parts.TappableMaterialPart;

public final class CafeArea extends LandscapePart {
    public GarlandHousePart cafe;

    public CafeArea() {
        GarlandHousePart garlandHousePart = new GarlandHousePart("cafe", 245.0f);
        this.cafe = garlandHousePart;
        add(garlandHousePart);
        this.cafe.setVisible(getVisible());
        add(new TappableMaterialPart("cafeChair1", 245.0f));
        add(new TappableMaterialPart("cafeChair2", 245.0f));
        add(new TappableMaterialPart("cafeTable1", 245.0f));
        add(new TappableMaterialPart("cafeChair3", 245.0f));
        add(new TappableMaterialPart("cafeChair4", 245.0f));
        add(new TappableMaterialPart("cafeTable2", 245.0f));
    }
}
