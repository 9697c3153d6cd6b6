/*
 * Strategy that takes a child list, LayoutParams and a RectF2, and returns a RectF2.
 */
package app.layout;

import java.util.ArrayList;

public interface LayoutTransformer {
    RectF2 transform(ArrayList children, LayoutParams params, RectF2 rect);
}
