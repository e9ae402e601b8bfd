// Stand-in for JSR-184 javax.microedition.m3g.Object3D: base class of the scene objects, not the real renderer.
package javax.microedition.m3g;

public abstract class Object3D {
    // Only Mesh supports duplication in this stand-in (it is the only class the game duplicates).
    public Object3D duplicate() {
        throw new UnsupportedOperationException("duplicate() not supported by this stand-in for " + getClass().getName());
    }
}
