// Stand-in for JSR-184 javax.microedition.m3g.TriangleStripArray: keeps copies of the strip indices, draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        if (indices == null || stripLengths == null) throw new NullPointerException();
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) throw new IllegalArgumentException();
            total += stripLengths[i];
        }
        // Index values go unchecked here; M3G rejects any index outside 0 to 65535.
        if (stripLengths.length == 0 || indices.length < total) throw new IllegalArgumentException();
        this.indices = new int[total];
        System.arraycopy(indices, 0, this.indices, 0, total);
        this.stripLengths = stripLengths.clone();
    }
}
