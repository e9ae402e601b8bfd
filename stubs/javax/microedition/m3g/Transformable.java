// Stand-in for JSR-184 javax.microedition.m3g.Transformable: holds translation and the generic matrix, not the real renderer.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    final Transform generic = new Transform();

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    // Copies the generic matrix component M.
    public void getTransform(Transform transform) {
        System.arraycopy(generic.m, 0, transform.m, 0, 16);
    }

    // Sets the generic matrix component M; null resets it to identity.
    public void setTransform(Transform transform) {
        // No affine check for a Node, which M3G makes.
        if (transform == null) generic.setIdentity();
        else System.arraycopy(transform.m, 0, generic.m, 0, 16);
    }


    void copyTransformableTo(Transformable t) {
        t.tx = tx;
        t.ty = ty;
        t.tz = tz;
        t.setTransform(generic);
    }
}
