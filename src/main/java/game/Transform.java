/*
 * Wraps a micro3d AffineTrans in fixed point, where 4096 means 1.0. Every mutator changes the
 * wrapped matrix and then clears cacheValid, so getElement reloads cacheBuffer lazily. Scratch
 * objects (tempVector, tempTrans, matrixBuffer, vecA to vecD) are static and shared by all
 * instances, so each call overwrites them. The camera inverse in loadInverse and the basis from
 * lookAt rely on the upper 3x3 being a pure rotation.
 */
package game;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Transform {
  /**
   * A 3x4 matrix. Element indices 0 to 11 run row by row.
   */
  public AffineTrans transform;
  /**
   * True when cacheBuffer holds the current matrix; every mutator clears it so
   * the next getElement reloads.
   */
  private boolean cacheValid;

  private int[] cacheBuffer;

  public static Vector3D tempVector = new Vector3D();
  public static AffineTrans tempTrans = new AffineTrans();
  /**
   * Shared scratch space for copyFrom and loadInverse.
   */
  public static int[] matrixBuffer = new int[12];
  private static Vec3 vecA = new Vec3();
  private static Vec3 vecB = new Vec3();
  private static Vec3 vecC = new Vec3();
  private static Vec3 vecD = new Vec3();

  public Transform() {
    init();
  }

  /**
   * The arguments are taken row by row, in the same order as getElement indices.
   */
  public Transform(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13, int m20, int m21, int m22, int m23) {
    init();
    setElement(0, m00);
    setElement(1, m01);
    setElement(2, m02);
    setElement(3, m03);
    setElement(4, m10);
    setElement(5, m11);
    setElement(6, m12);
    setElement(7, m13);
    setElement(8, m20);
    setElement(9, m21);
    setElement(10, m22);
    setElement(11, m23);
  }

  private void init() {
    transform = new AffineTrans();
    transform.setIdentity();
    cacheValid = false;
    cacheBuffer = new int[16];
  }

  public final void setIdentity() {
    transform.setIdentity();
    cacheValid = false;
  }

  public final void translate(int dx, int dy, int dz) {
    // Multiplies by a translation on the right, so the delta is first rotated by the current
    // matrix and then shifted by 12. With m00 = 2048 and dx = 100, m03 grows by 50.
    transform.m03 += dx * transform.m00 + dy * transform.m01 + dz * transform.m02 >> 12;
    transform.m13 += dx * transform.m10 + dy * transform.m11 + dz * transform.m12 >> 12;
    transform.m23 += dx * transform.m20 + dy * transform.m21 + dz * transform.m22 >> 12;
    cacheValid = false;
  }

  public final void rotate(int ax, int ay, int az, int angle) {
    tempVector.set(ax, ay, az);
    tempTrans.setIdentity();
    tempTrans.setRotation(tempVector, angle);

    // The rotation is multiplied on the right, so it acts in the local frame before the existing
    // transform.
    transform.mul(tempTrans);
    cacheValid = false;
  }

  public final void scale(int sx, int sy, int sz) {
    tempTrans.setIdentity();
    // Each factor is in 4096 units. sx = 8192 doubles x, and 4096 leaves it unchanged.
    tempTrans.m00 = tempTrans.m00 * sx >> 12;
    tempTrans.m11 = tempTrans.m11 * sy >> 12;
    tempTrans.m22 = tempTrans.m22 * sz >> 12;

    transform.mul(tempTrans);
    cacheValid = false;
  }

  /**
   * A rigid inverse: the 3x3 is transposed and the translation becomes -R^T t. This holds only
   * when the 3x3 is orthonormal with no scale.
   */
  public final void loadInverse() {
    transform.get(matrixBuffer);

    matrixBuffer[0] = transform.m00;
    matrixBuffer[1] = transform.m10;
    matrixBuffer[2] = transform.m20;

    matrixBuffer[4] = transform.m01;
    matrixBuffer[5] = transform.m11;
    matrixBuffer[6] = transform.m21;
    matrixBuffer[8] = transform.m02;
    matrixBuffer[9] = transform.m12;
    matrixBuffer[10] = transform.m22;

    // Identity with m03 = 100 gives -(4096 * 100) >> 12 = -100.
    matrixBuffer[3] = -(transform.m00 * transform.m03 + transform.m10 * transform.m13 + transform.m20 * transform.m23) >> 12;
    matrixBuffer[7] = -(transform.m01 * transform.m03 + transform.m11 * transform.m13 + transform.m21 * transform.m23) >> 12;
    matrixBuffer[11] = -(transform.m02 * transform.m03 + transform.m12 * transform.m13 + transform.m22 * transform.m23) >> 12;

    transform.set(matrixBuffer);
    cacheValid = false;
  }

  public final void copyFrom(Transform source) {

    source.transform.get(matrixBuffer);

    transform.set(matrixBuffer);
    cacheValid = false;
  }

  /**
   * Builds a matrix from camera space to world. The x column is right, y is up, z points from the
   * eye toward the target, and the translation is the eye. up must not be parallel to the view
   * direction, or the cross product is zero.
   */
  public final void lookAt(int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ, int upX, int upY, int upZ) {
    vecC.set(upX, upY, upZ);
    vecD.set(-(targetX - eyeX), -(targetY - eyeY), -(targetZ - eyeZ));

    vecD.normalize();
    vecC.normalize();
    Vec3.cross(vecD, vecC, vecA);
    vecA.normalize();

    Vec3.cross(vecA, vecD, vecB);
    vecB.normalize();

    transform.m00 = vecA.getX();
    transform.m10 = vecA.getY();
    transform.m20 = vecA.getZ();
    transform.m01 = vecB.getX();
    transform.m11 = vecB.getY();
    transform.m21 = vecB.getZ();
    transform.m02 = -vecD.getX();
    transform.m12 = -vecD.getY();
    transform.m22 = -vecD.getZ();
    transform.m03 = eyeX;
    transform.m13 = eyeY;
    transform.m23 = eyeZ;

    cacheValid = false;
  }

  /**
   * Sets this to this times right.
   */
  public final void multiply(Transform right) {
    transform.mul(right.transform);
    cacheValid = false;
  }

  /**
   * Indices outside 0 to 11 change no element but still clear the cache.
   */
  private void setElement(int index, int value) {
    switch (index) {
      case 0:
        transform.m00 = value;
        break;
      case 1:
        transform.m01 = value;
        break;
      case 2:
        transform.m02 = value;
        break;
      case 3:
        transform.m03 = value;
        break;
      case 4:
        transform.m10 = value;
        break;
      case 5:
        transform.m11 = value;
        break;
      case 6:
        transform.m12 = value;
        break;
      case 7:
        transform.m13 = value;
        break;
      case 8:
        transform.m20 = value;
        break;
      case 9:
        transform.m21 = value;
        break;
      case 10:
        transform.m22 = value;
        break;
      case 11:
        transform.m23 = value;
        break;
    }
    cacheValid = false;
  }

  /**
   * Copies the matrix into cacheBuffer only after a mutation. Repeated reads then cost an array
   * access.
   */
  public final int getElement(int i) {
    if (!cacheValid) {
      transform.get(cacheBuffer);
      cacheValid = true;
    }

    return cacheBuffer[i];
  }

  /**
   * Prints three tab-separated rows of four elements.
   */
  public final String toString() {
    return (
           "" +
           getElement(0) +
           "\t" +
           getElement(1) +
           "\t" +
           getElement(2) +
           "\t" +
           getElement(3) +
           "\n" +
           getElement(4) +
           "\t" +
           getElement(5) +
           "\t" +
           getElement(6) +
           "\t" +
           getElement(7) +
           "\n" +
           getElement(8) +
           "\t" +
           getElement(9) +
           "\t" +
           getElement(10) +
           "\t" +
           getElement(11) +
           "\n"
           );
  }
}
