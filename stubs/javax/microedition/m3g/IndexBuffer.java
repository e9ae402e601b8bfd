// Stand-in for JSR-184 javax.microedition.m3g.IndexBuffer: abstract base of TriangleStripArray, not the real renderer.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
