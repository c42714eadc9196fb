// Stand-in for com.mascotcapsule.micro3d.v3.Light (MascotCapsule micro3d v3, served by no registry).
// Takes direction and intensities (4096 = 1.0); nothing uses them.
package com.mascotcapsule.micro3d.v3;

public class Light {
    public Light(Vector3D direction, int dirIntensity, int ambIntensity) {
    }

    public void setAmbIntensity(int ambIntensity) {
    }
}
