// Stand-in for JSR-184 javax.microedition.m3g.Image2D: holds format and source image (e.g. an lcdui Image), no pixels.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    private final int format;
    private final Object image;

    // format: ALPHA=96, LUMINANCE=97, LUMINANCE_ALPHA=98, RGB=99, RGBA=100
    public Image2D(int format, Object image) {
        if (image == null) throw new NullPointerException();
        if (format < 96 || format > 100) throw new IllegalArgumentException();
        this.format = format;
        this.image = image;
    }
}
