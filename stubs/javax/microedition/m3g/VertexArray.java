// Stand-in for JSR-184 javax.microedition.m3g.VertexArray: stores the vertex components, not the real renderer.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final int vertexCount, componentCount, componentSize;
    private final short[] data;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) throw new IllegalArgumentException();
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        data = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        check(firstVertex, numVertices, values == null ? -1 : values.length, 2);
        System.arraycopy(values, 0, data, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        check(firstVertex, numVertices, values == null ? -1 : values.length, 1);
        for (int i = 0, n = numVertices * componentCount; i < n; i++) data[firstVertex * componentCount + i] = values[i];
    }

    private void check(int first, int num, int length, int size) {
        if (length < 0) throw new NullPointerException();
        if (componentSize != size) throw new IllegalStateException();
        if (num < 0 || length < num * componentCount) throw new IllegalArgumentException();
        if (first < 0 || first + num > vertexCount) throw new IndexOutOfBoundsException();
    }
}
