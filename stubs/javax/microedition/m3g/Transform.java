// Stand-in for JSR-184 javax.microedition.m3g.Transform: a real 4x4 float matrix (row-major, column vectors), not the renderer.
package javax.microedition.m3g;

public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1f : 0f;
        }
    }

    public void set(float[] matrix) {
        if (matrix == null) throw new NullPointerException();
        if (matrix.length < 16) throw new IllegalArgumentException();
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix == null) throw new NullPointerException();
        if (matrix.length < 16) throw new IllegalArgumentException();
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 16; r += 4) {
            m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
        }
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 16; r += 4) {
            m[r] *= sx;
            m[r + 1] *= sy;
            m[r + 2] *= sz;
        }
    }

    // Rotation of 'angle' degrees counter-clockwise about the axis (ax, ay, az).
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0f) return;
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) throw new IllegalArgumentException("zero rotation axis");
        double x = ax / len, y = ay / len, z = az / len;
        double a = Math.toRadians(angle), c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        mul(m, m, new float[] {
            (float) (x * x * t + c), (float) (x * y * t - z * s), (float) (x * z * t + y * s), 0,
            (float) (y * x * t + z * s), (float) (y * y * t + c), (float) (y * z * t - x * s), 0,
            (float) (z * x * t - y * s), (float) (z * y * t + x * s), (float) (z * z * t + c), 0,
            0, 0, 0, 1 });
    }

    // this = this * transform
    public void postMultiply(Transform transform) {
        if (transform == null) throw new NullPointerException();
        mul(m, m, transform.m);
    }

    public void invert() {
        double[] a = new double[16], b = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            b[i] = (i % 5 == 0) ? 1 : 0;
        }
        for (int col = 0; col < 4; col++) {
            int p = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[p * 4 + col])) p = r;
            }
            if (a[p * 4 + col] == 0) throw new ArithmeticException("singular matrix");
            for (int k = 0; k < 4; k++) {
                double t = a[col * 4 + k]; a[col * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
                t = b[col * 4 + k]; b[col * 4 + k] = b[p * 4 + k]; b[p * 4 + k] = t;
            }
            double d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                b[col * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                double f = a[r * 4 + col];
                if (r == col || f == 0) continue;
                for (int k = 0; k < 4; k++) {
                    a[r * 4 + k] -= f * a[col * 4 + k];
                    b[r * 4 + k] -= f * b[col * 4 + k];
                }
            }
        }
        for (int i = 0; i < 16; i++) m[i] = (float) b[i];
    }

    // Multiplies each 4-component (x, y, z, w) vector in the array by this matrix, in place.
    public void transform(float[] vectors) {
        if (vectors == null) throw new NullPointerException();
        if (vectors.length % 4 != 0) throw new IllegalArgumentException();
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    // out = a * b (out may alias a or b)
    static void mul(float[] out, float[] a, float[] b) {
        float[] t = new float[16];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                t[r * 4 + c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
            }
        }
        System.arraycopy(t, 0, out, 0, 16);
    }
}
