/*
 * Matches list items whose category id equals the category id stored in a scroll state; the
 * fragment is kept but not read by the matching.
 */
package yo.host.ui.landscape;

import util.ListenerUtils;

import items.CategoryItem;
import organizer.ScrollState;

class SameIdMatcher extends ListenerUtils.ItemMatcher {
    final LandscapeOrganizerFragment fragment;
    final ScrollState scrollState;

    SameIdMatcher(LandscapeOrganizerFragment fragment, ScrollState scrollState) {
        this.fragment = fragment;
        this.scrollState = scrollState;
    }

    @Override
    protected boolean matches() {
        // The cast assumes every item tested is a CategoryItem, and a null item id would throw.
        CategoryItem item = (CategoryItem) this.item;
        return item.id.equals(scrollState.categoryId);
    }
}
