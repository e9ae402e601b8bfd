// Stand-in for JSR-184 javax.microedition.m3g.Group: keeps its child list, not the real renderer.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector<Node> children = new Vector<Node>();

    public void addChild(Node child) {
        if (child == null) throw new NullPointerException();
        if (child == this || child instanceof World) throw new IllegalArgumentException();
        if (!children.contains(child)) children.addElement(child);
    }
}
