// Stand-in for com.mascotcapsule.micro3d.v3.Effect3D (MascotCapsule micro3d v3, served by no registry).
// Takes the light (null = unlit); nothing uses it.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public void setLight(Light light) {
    }
}
