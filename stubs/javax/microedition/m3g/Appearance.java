// Stand-in for JSR-184 javax.microedition.m3g.Appearance: holds its rendering components, not the real renderer.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;
    private Material material;
    /**
     * Fixed at two texture units, while in M3G the count depends on the device.
     */
    private final Texture2D[] textures = new Texture2D[2];
    private int layer;

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) throw new IndexOutOfBoundsException();
        this.layer = layer;
    }
}
