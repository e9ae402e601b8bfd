// Stand-in for Nokia UI API com.nokia.mid.ui.DirectUtils: DirectGraphics drawn through plain MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int previous = g.getColor();
                // Alpha dropped: draws opaque, where Nokia's DirectGraphics blends by alpha.
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(previous);
            }
        };
    }
}
