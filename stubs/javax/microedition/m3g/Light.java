// Stand-in for JSR-184 javax.microedition.m3g.Light: holds mode, intensity and colour, lights nothing.
package javax.microedition.m3g;

public class Light extends Node {
    private int mode = 129; // DIRECTIONAL (AMBIENT=128, OMNI=130, SPOT=131)
    private float intensity = 1f;
    private int color = 0xFFFFFF;

    public void setMode(int mode) {
        if (mode < 128 || mode > 131) throw new IllegalArgumentException();
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }
}
