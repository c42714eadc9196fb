// Stand-in for com.mascotcapsule.micro3d.v3.ActionTable (MascotCapsule micro3d v3, served by no registry).
// Takes any animation data (even empty or null) and reports a single frame per action.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    public ActionTable(byte[] data) {
    }

    /**
     * Unlike the real table, this count never comes from the animation data.
     */
    public int getNumFrames(int action) {
        return 1;
    }
}
