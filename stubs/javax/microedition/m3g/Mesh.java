// Stand-in for JSR-184 javax.microedition.m3g.Mesh: holds vertex buffer, index buffer and appearance, draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer triangles;
    private Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
        if (vertices == null || triangles == null) throw new NullPointerException();
        this.vertices = vertices;
        this.triangles = triangles;
        this.appearance = appearance;
    }

    public Appearance getAppearance(int index) {
        if (index != 0) throw new IndexOutOfBoundsException();
        return appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    // As in M3G, the copy shares vertex buffer, index buffer and appearance with the original.
    public Object3D duplicate() {
        Mesh copy = new Mesh(vertices, triangles, appearance);
        copyTransformableTo(copy);
        copy.renderingEnabled = renderingEnabled;
        return copy;
    }
}
