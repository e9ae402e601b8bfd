// Stand-in for JSR-184 javax.microedition.m3g.Background: holds clear colour and flag, clears nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;
    private boolean colorClearEnabled = true;

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }
}
