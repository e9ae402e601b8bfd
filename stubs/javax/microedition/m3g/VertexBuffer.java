// Stand-in for JSR-184 javax.microedition.m3g.VertexBuffer: holds the arrays with their scale and bias.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions, colors, normals;
    private final float[] positionScaleBias = new float[4];
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[][] texScaleBias = new float[2][4];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        store(positionScaleBias, scale, bias);
    }

    // scaleBias, if non-null, receives {scale, biasX, biasY, biasZ}
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null && positions != null) System.arraycopy(positionScaleBias, 0, scaleBias, 0, 4);
        return positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        store(texScaleBias[index], scale, bias);
    }

    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (scaleBias != null && texCoords[index] != null) {
            System.arraycopy(texScaleBias[index], 0, scaleBias, 0, Math.min(4, scaleBias.length));
        }
        return texCoords[index];
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public VertexArray getColors() {
        return colors;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public VertexArray getNormals() {
        return normals;
    }

    private static void store(float[] dst, float scale, float[] bias) {
        dst[0] = scale;
        // A short bias is padded with zeros here, where M3G throws IllegalArgumentException; both
        // treat a null bias as zero.
        for (int i = 1; i < 4; i++) dst[i] = (bias != null && i - 1 < bias.length) ? bias[i - 1] : 0f;
    }
}
