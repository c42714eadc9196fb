package game;

public class Viewport {
  public int near;
  public int far;
  public int angle;
  public int scale;

  public Transform transform;

  static {
    // The transform is created and dropped; only the constructor's side effects remain.
    new Transform(-4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, -4096, 0);
  }

  public Viewport(int zNear, int zFar, int fov, int scale) {
    transform = new Transform();
    near = zNear;
    far = zFar;
    angle = fov;
    this.scale = scale;
  }

  public final void applyCamera() {
    // Only near, far and angle are passed; scale is used in render.
    Renderer.setPerspective(near, far, angle);
  }

  public final void setProjection(int zNear, int zFar, int fov, int scale) {
    near = zNear;
    far = zFar;
    angle = fov;
    this.scale = scale;
    if (this == Renderer.getCurrent()) {
      applyCamera();
    }
  }

  public final void render() {
    Renderer.cameraTransform.copyFrom(transform);
    // The scale is applied before the inverse, and loadInverse assumes no scale, so the camera
    // matrix is distorted unless scale is 4096.
    Renderer.cameraTransform.scale(scale, scale, scale);
    // 2048 is half of the 4096 full turn, so this is a 180-degree turn about z.
    Renderer.cameraTransform.rotate(0, 0, 4096, 2048);
    Renderer.cameraTransform.loadInverse();
  }
}
