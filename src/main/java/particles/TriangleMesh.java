package particles;

import java.util.ArrayList;

/**
 * A triangle mesh: the float count of each vertex attribute, indices, and draw calls that hand the
 * vertices to GL. With the stand-in GL nothing is drawn.
 */
public class TriangleMesh {
    private final ArrayList<Integer> attributeSizes = new ArrayList<>();
    private short[] indices;
    private boolean disposed;

    /**
     * Floats per vertex of each attribute, in attribute order.
     */
    public ArrayList<Integer> getAttributeSizes() {
        return attributeSizes;
    }

    public void setIndices(short[] indices) {
        this.indices = indices;
    }

    public void draw(float[] vertices, short[] indices, int mode) {
        draw(vertices, indices, mode, indices != null ? indices.length : 0);
    }

    /**
     * Draws count indices as primitives of the mode; a disposed mesh can't draw.
     */
    public void draw(float[] vertices, short[] indices, int mode, int count) {
        if (disposed) throw new IllegalStateException("mesh is disposed");
    }

    /**
     * Draws vertexCount vertices, without indices, as a triangle strip.
     */
    public void draw(float[] vertices, int vertexCount) {
        if (disposed) throw new IllegalStateException("mesh is disposed");
    }

    /**
     * Frees the GL buffers of the draws so far; the mesh can draw again after.
     */
    public void release() {
    }

    public void dispose() {
        disposed = true;
        indices = null;
    }
}
