// Stand-in for com.mascotcapsule.micro3d.v3.Texture (MascotCapsule micro3d v3, served by no registry).
// Takes any bitmap data (even empty or null); nothing is drawn with it.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public Texture(byte[] data, boolean forModel) {
    }
}
