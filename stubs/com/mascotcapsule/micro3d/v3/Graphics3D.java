// Stand-in for com.mascotcapsule.micro3d.v3.Graphics3D (MascotCapsule micro3d v3, served by no registry).
// Accepts the calls of a frame and draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public void bind(Graphics g) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void flush() {
    }

    public void release(Graphics g) {
    }
}
