package game;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Graphics;

/**
 * The game's 3D facade over micro3d. A frame runs between begin(g) and end(g); each ModelInstance
 * is drawn with cameraTransform * worldTransform, its posture taken in by world.submit. worldTransform is the top of a stack
 * pushed by beginScene and popped by endScene, reset to identity at every frame.
 */
public final class Renderer {
  /** World-to-camera matrix, filled by the current Viewport's render() at begin(g). */
  public static final Transform cameraTransform = new Transform();
  public static Transform worldTransform;
  public static final Lamp light = new Lamp();
  /** Takes a model's posture into the world transform for the submit that follows. */
  public static final World world = new World();

  /**
   * Ambient level in micro3d's fixed point, where 4096 is full light.
   */
  private static final int AMBIENT = 1024;
  private static final Transform[] stack = new Transform[8];
  private static int depth;
  private static final Transform composed = new Transform();
  private static final Graphics3D g3d = new Graphics3D();
  private static final FigureLayout layout = new FigureLayout();
  private static final Effect3D effect = new Effect3D();
  /**
   * Direction (0, 2896, 2896) is a unit vector at 45 degrees between y and z, 2896 being about
   * 4096 / sqrt 2; 3072 is three quarters intensity.
   */
  private static final Light sun = new Light(new Vector3D(0, 2896, 2896), 3072, AMBIENT);
  private static Viewport current;
  private static ModelInstance scene;
  private static int near = 10;
  private static int far = 30000;
  private static int angle = 512;

  static {
    for (int i = 0; i < stack.length; i++) {
      stack[i] = new Transform();
    }
    worldTransform = stack[0];
    effect.setLight(sun);
  }

  /** The scene light; setColor sets its ambient level from a grey 0..255 per channel. */
  public static final class Lamp {
    public void setColor(int r, int g, int b) {
      // Full white 255, 255, 255 gives 4096; a grey of 128 each gives 384 * 4096 / 765 = 2056.
      sun.setAmbIntensity((r + g + b) * 4096 / 765);
    }
  }

  public static final class World {
    public void submit(Transform posture) {
      // Changes worldTransform in place, so the posture stays in it until endScene or the next
      // frame.
      worldTransform.multiply(posture);
    }
  }

  public static void begin(Graphics g) {
    g3d.bind(g);
    // Depth and the top transform restart at every frame.
    depth = 0;
    worldTransform = stack[0];
    worldTransform.setIdentity();
    if (current != null) {
      // The viewport fills cameraTransform before the background uses it.
      current.render();
      if (scene != null) {
        // The background model follows the eye.
        worldTransform.translate(current.transform.getElement(3), current.transform.getElement(7), current.transform.getElement(11));
        world.submit(scene.posture);
        submit(scene);
        // Cleared so the models drawn next get none of the background's translation or posture.
        worldTransform.setIdentity();
      }
    }
  }

  public static void end(Graphics g) {
    // Queued figures go to g before it is released.
    g3d.flush();
    g3d.release(g);
  }

  public static void flush() {
    g3d.flush();
  }

  public static void beginScene() {
    // A new level starts as a copy of its parent; with 8 entries at most 7 levels can be nested.
    stack[depth + 1].copyFrom(stack[depth]);
    worldTransform = stack[++depth];
  }

  public static void endScene() {
    worldTransform = stack[--depth];
  }

  public static void submit(ModelInstance m) {
    // Composed in a scratch transform so camera and world transforms stay as they are.
    composed.copyFrom(cameraTransform);
    composed.multiply(worldTransform);
    layout.setAffineTrans(composed.transform);
    g3d.renderFigure(m.figure, 0, 0, layout, effect);
  }

  /** The background model drawn first in every frame, or null. */
  public static void setScene(ModelInstance m) {
    scene = m;
  }

  public static void setCamera(Viewport v) {
    current = v;
    v.applyCamera();
  }

  public static Viewport getCurrent() {
    return current;
  }

  /** Viewport passes near, far and field-of-view angle (4096 = full turn). */
  public static void setPerspective(int zNear, int zFar, int fov) {
    near = zNear;
    far = zFar;
    angle = fov;
    // All three are passed together, so each single setter keeps the other two.
    layout.setPerspective(near, far, angle);
  }

  public static void setNearPlane(int zNear) {
    setPerspective(zNear, far, angle);
  }

  public static void setFarPlane(int zFar) {
    setPerspective(near, zFar, angle);
  }

  public static void setSize(int w, int h) {
    // Projection centre in the middle, e.g. 176 by 220 gives (88, 110).
    layout.setCenter(w / 2, h / 2);
  }

  public static void setLit(boolean on) {
    // null draws without lighting.
    effect.setLight(on ? sun : null);
  }

  /** Restores the default light level. */
  public static void reset() {
    sun.setAmbIntensity(AMBIENT);
  }
}
