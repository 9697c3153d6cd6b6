/*
 * Groups the shop part with three tappable props: an orange tree, a bench and a fruit stall. The
 * shop copies this part's visibility when it is built.
 */
package town.scene;

import yo.lib.mp.gl.landscape.core.LandscapePart;

import yo.lib.mp.gl.landscape.parts.TappableMaterialPart;

public final class ShopArea extends LandscapePart {
    public final ShopPart shop = new ShopPart("shop", 245.0f);

    public ShopArea() {
        add(this.shop);
        this.shop.setVisible(getVisible());
        add(new TappableMaterialPart("orangeTree", 245.0f));
        LandscapePart tappableMaterialPart = new TappableMaterialPart("bench2", 245.0f);
        add(tappableMaterialPart);
        // The bench starts hidden whatever the group's visibility is.
        tappableMaterialPart.setVisible(false);
        add(new TappableMaterialPart("fruitStall", 245.0f));
    }
}
