// Stand-in for JSR-184 javax.microedition.m3g.Texture2D: holds its Image2D, samples nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    private final Image2D image;

    /**
     * No power-of-two size check, which M3G makes.
     */
    public Texture2D(Image2D image) {
        if (image == null) throw new NullPointerException();
        this.image = image;
    }
}
