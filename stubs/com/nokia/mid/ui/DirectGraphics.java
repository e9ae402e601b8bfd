// Stand-in for Nokia UI API com.nokia.mid.ui.DirectGraphics (only the member the game uses).
package com.nokia.mid.ui;

public interface DirectGraphics {
    // Fills the triangle in the given 0xAARRGGBB colour (alpha is ignored by this stand-in).
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
