/*
 * Base for render layers: each knows its index among the total layer count, and subclasses draw
 * themselves into a render context.
 */
package app.layers;

import render.RenderContext;

public abstract class Layer {
    public final int index;
    public final int total;

    public Layer(int index, int total) {
        this.index = index;
        this.total = total;
    }

    public abstract void render(RenderContext context);
}
