// Stand-in for com.mascotcapsule.micro3d.v3.AffineTrans (MascotCapsule micro3d v3, served by no registry).
// Plain own code: a 3x4 fixed-point matrix, rotation part 4096 = 1.0, translation column in plain units.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23;

    private static final int[] A = new int[12], B = new int[12], R = new int[12];

    public void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    /** Sets the 3x3 part to a right-handed turn about axis; angle 4096 = full turn. */
    public void setRotation(Vector3D axis, int angle) {
        double l = Math.sqrt((double) axis.x * axis.x + (double) axis.y * axis.y + (double) axis.z * axis.z);
        double x = axis.x / l, y = axis.y / l, z = axis.z / l;
        double a = angle * Math.PI / 2048, c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        m00 = fx(t * x * x + c);     m01 = fx(t * x * y - s * z); m02 = fx(t * x * z + s * y);
        m10 = fx(t * x * y + s * z); m11 = fx(t * y * y + c);     m12 = fx(t * y * z - s * x);
        m20 = fx(t * x * z - s * y); m21 = fx(t * y * z + s * x); m22 = fx(t * z * z + c);
    }

    private static int fx(double v) {
        return (int) Math.floor(v * 4096 + 0.5);
    }

    /** this = this * b */
    public void mul(AffineTrans b) {
        get(A);
        b.get(B);
        for (int i = 0; i < 12; i += 4) {
            for (int j = 0; j < 4; j++) {
                long s = (long) A[i] * B[j] + (long) A[i + 1] * B[4 + j] + (long) A[i + 2] * B[8 + j];
                R[i + j] = (int) ((s + 2048) >> 12) + (j == 3 ? A[i + 3] : 0);
            }
        }
        set(R);
    }

    /** Row-major m00 m01 m02 m03 m10 ... m23 into a[0..11]. */
    public void get(int[] a) {
        a[0] = m00; a[1] = m01; a[2] = m02;  a[3] = m03;
        a[4] = m10; a[5] = m11; a[6] = m12;  a[7] = m13;
        a[8] = m20; a[9] = m21; a[10] = m22; a[11] = m23;
    }

    public void set(int[] a) {
        m00 = a[0]; m01 = a[1]; m02 = a[2];  m03 = a[3];
        m10 = a[4]; m11 = a[5]; m12 = a[6];  m13 = a[7];
        m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
    }
}
