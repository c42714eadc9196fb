// Stand-in for com.mascotcapsule.micro3d.v3.Figure (MascotCapsule micro3d v3, served by no registry).
// Takes any model data (even empty or null) and keeps nothing: the stand-in renderer draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public Figure(byte[] data) {
    }

    public void setTexture(Texture t) {
    }

    public void setTexture(Texture[] t) {
    }

    /**
     * The real Figure poses itself from the table's action and frame; this stub ignores all three.
     */
    public void setPosture(ActionTable table, int action, int frame) {
    }
}
