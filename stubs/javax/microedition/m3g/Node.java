// Stand-in for JSR-184 javax.microedition.m3g.Node: a scene-graph node with a rendering flag, not the real renderer.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }
}
