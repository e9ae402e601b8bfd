// Stand-in for JSR-184 javax.microedition.m3g.Graphics3D: a do-nothing renderer (binds, clears and draws nothing).
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    /**
     * Accepts null and repeat binds; M3G throws for both.
     */
    public void bindTarget(Object target) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
