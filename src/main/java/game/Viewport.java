package game;

public class Viewport {
  public int x;
  public int y;
  public int width;
  public int height;

  public Transform transform;

  static {
    // The transform is created and dropped; only the constructor's side effects remain.
    new Transform(-4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, -4096, 0);
  }

  public Viewport(int vpX, int vpY, int vpW, int vpH) {
    transform = new Transform();
    x = vpX;
    y = vpY;
    width = vpW;
    height = vpH;
  }

  public final void applyCamera() {
    // Only x, y and width are passed; height is used as the scale in render.
    Renderer.setCameraPosition(x, y, width);
  }

  public final void setBounds(int px, int py, int vpW, int vpH) {
    x = px;
    y = py;
    width = vpW;
    height = vpH;
    if (this == Renderer.getCurrent()) {
      applyCamera();
    }
  }

  public final void render() {
    Renderer.cameraTransform.copyFrom(transform);
    // The scale is applied before the inverse, and loadInverse assumes no scale, so the camera
    // matrix is distorted unless height is 4096.
    Renderer.cameraTransform.scale(height, height, height);
    // 2048 is half of the 4096 full turn, so this is a 180-degree turn about z.
    Renderer.cameraTransform.rotate(0, 0, 4096, 2048);
    Renderer.cameraTransform.loadInverse();
  }
}
