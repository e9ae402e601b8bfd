// Stand-in for JSR-184 javax.microedition.m3g.CompositingMode: holds the depth flags, composites nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private boolean depthTest = true;
    private boolean depthWrite = true;

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
