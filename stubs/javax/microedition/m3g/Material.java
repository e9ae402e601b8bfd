// Stand-in for JSR-184 javax.microedition.m3g.Material: holds colours and the tracking flag, shades nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    // indexed AMBIENT(1024), DIFFUSE(2048), EMISSIVE(4096), SPECULAR(8192)
    private final int[] colors = { 0x333333, 0xFFCCCCCC, 0x000000, 0x000000 };
    private boolean vertexColorTracking;

    public void setColor(int target, int argb) {
        if (target == 0 || (target & ~(1024 | 2048 | 4096 | 8192)) != 0) throw new IllegalArgumentException();
        for (int i = 0; i < 4; i++) {
            if ((target & (1024 << i)) != 0) colors[i] = argb;
        }
    }

    public void setVertexColorTrackingEnable(boolean enable) {
        vertexColorTracking = enable;
    }
}
