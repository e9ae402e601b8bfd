// Stand-in for JSR-184 javax.microedition.m3g.Camera: computes the real projection matrix, renders nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PERSPECTIVE = 50;

    private int projectionType = GENERIC;
    private final Transform projection = new Transform();

    // JSR-184 perspective: h = tan(fovy/2), w = aspect*h, d = far-near;
    // P = [1/w 0 0 0; 0 1/h 0 0; 0 0 -(near+far)/d -2*near*far/d; 0 0 -1 0]
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0) throw new IllegalArgumentException();
        double h = Math.tan(Math.toRadians(fovy) / 2), w = aspectRatio * h, d = far - near;
        float[] p = projection.m;
        for (int i = 0; i < 16; i++) p[i] = 0;
        p[0] = (float) (1 / w);
        p[5] = (float) (1 / h);
        p[10] = (float) (-(near + far) / d);
        p[11] = (float) (-2.0 * near * far / d);
        p[14] = -1;
        projectionType = PERSPECTIVE;
    }

    public void setGeneric(Transform transform) {
        if (transform == null) throw new NullPointerException();
        projection.set(transform.m);
        projectionType = GENERIC;
    }

    // Copies the projection matrix into transform (if non-null) and returns the projection type.
    public int getProjection(Transform transform) {
        if (transform != null) projection.get(transform.m);
        return projectionType;
    }
}
