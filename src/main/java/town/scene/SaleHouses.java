/*
 * Groups the house for sale, kept in houseForSale, with its sale sign and two fences as tappable
 * props. The house is added first and copies this part's visibility when it is built.
 */
package town.scene;

import yo.lib.mp.gl.landscape.core.LandscapePart;

import yo.lib.mp.gl.landscape.parts.TappableMaterialPart;

public final class SaleHouses extends LandscapePart {
    public SaleHouse houseForSale;

    public SaleHouses() {
        SaleHouse saleHouse = new SaleHouse("first_line_house_4", 245.0f);
        this.houseForSale = saleHouse;
        add(saleHouse);
        this.houseForSale.setVisible(getVisible());
        add(new TappableMaterialPart("signForSale", 245.0f));
        add(new TappableMaterialPart("fence10", 245.0f));
        add(new TappableMaterialPart("fence11", 245.0f));
    }
}
