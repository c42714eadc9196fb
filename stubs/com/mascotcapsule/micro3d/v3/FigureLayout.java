// Stand-in for com.mascotcapsule.micro3d.v3.FigureLayout (MascotCapsule micro3d v3, served by no registry).
// Takes the view transform, perspective and projection centre; nothing uses them.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public void setAffineTrans(AffineTrans trans) {
    }

    public void setPerspective(int zNear, int zFar, int angle) {
    }

    public void setCenter(int cx, int cy) {
    }
}
