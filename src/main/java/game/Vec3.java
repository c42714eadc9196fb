/*
 * Wraps a Vector3D with setters, component getters, normalization and a static cross product.
 */
package game;

import com.mascotcapsule.micro3d.v3.Vector3D;

// CrossProduct(a x b)

public final class Vec3 {

    private Vector3D vector;

    /**
     * Shared scratch vector: each cross call overwrites it before copying the components into out.
     */
    public static Vector3D crossResult = new Vector3D();

    public Vec3() {
        vector = new Vector3D();
    }

    public final void set(int x, int y, int z) {
        vector.set(x, y, z);
    }

    public final int getX() {
        return vector.x;
    }

    public final int getY() {
        return vector.y;
    }

    public final int getZ() {
        return vector.z;
    }

    public final void normalize() {
        vector.unit();
    }

    public static void cross(Vec3 a, Vec3 b, Vec3 out) {
        crossResult.set(Vector3D.outerProduct(a.vector, b.vector));
        // out = outerProduct(a, b)
        out.set(crossResult.x, crossResult.y, crossResult.z);
    }
}
