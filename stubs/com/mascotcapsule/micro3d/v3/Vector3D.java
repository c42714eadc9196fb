// Stand-in for com.mascotcapsule.micro3d.v3.Vector3D (MascotCapsule micro3d v3, served by no registry).
// Plain own code; unit length is 4096.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x, y, z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    /** Scales to length 4096; a zero vector stays zero. */
    public void unit() {
        double l = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (l != 0) {
            set(fx(x / l), fx(y / l), fx(z / l));
        }
    }

    private static int fx(double v) {
        return (int) Math.floor(v * 4096 + 0.5);
    }

    /** a x b, not rescaled. */
    public static Vector3D outerProduct(Vector3D a, Vector3D b) {
        return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
