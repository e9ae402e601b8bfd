// Stand-in for JSR-184 javax.microedition.m3g.PolygonMode: holds culling, winding, shading and lighting flags.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int WINDING_CW = 169;

    private int culling = 160; // CULL_BACK (CULL_FRONT=161, CULL_NONE=162)
    private int winding = 168; // WINDING_CCW
    private int shading = 165; // SHADE_SMOOTH (SHADE_FLAT=164)
    private boolean localCameraLighting;
    private boolean twoSidedLighting;

    public void setCulling(int mode) {
        if (mode < 160 || mode > 162) throw new IllegalArgumentException();
        culling = mode;
    }

    public void setWinding(int mode) {
        if (mode != 168 && mode != WINDING_CW) throw new IllegalArgumentException();
        winding = mode;
    }

    public void setShading(int mode) {
        if (mode != 164 && mode != 165) throw new IllegalArgumentException();
        shading = mode;
    }

    public void setLocalCameraLightingEnable(boolean enable) {
        localCameraLighting = enable;
    }

    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLighting = enable;
    }
}
