/*
 * Checks the fixed-point Transform, in which 4096 stands for 1 and 1024 turns a quarter. Its
 * twelve elements form a row-major 3 by 4 matrix with translation at 3, 7 and 11. A further check
 * confirms that ModelInstance steps its animation frame on each update.
 */
package game;

import static org.junit.Assert.assertEquals;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TransformTest {
  /**
   * A tolerance of 3 units absorbs fixed-point rounding.
   */
  private static void near(int expected, int actual) {
    assertEquals(expected, actual, 3);
  }

  @Test
  public void quarterTurnMapsAxes() {
    Transform t = new Transform();
    t.rotate(0, 0, 4096, 1024);
    // x axis turns into y
    near(0, t.getElement(0));
    near(4096, t.getElement(4));
    near(0, t.getElement(8));
    // a step along local x moves along world y
    t.translate(100, 0, 0);
    near(0, t.getElement(3));
    near(100, t.getElement(7));
    // two quarter turns about y send z to -z through mul
    Transform u = new Transform();
    u.rotate(0, 4096, 0, 1024);
    near(4096, u.getElement(2));
    u.rotate(0, 4096, 0, 1024);
    near(-4096, u.getElement(10));
    near(0, u.getElement(2));
  }

  @Test
  public void lookAtBuildsBasisAndEye() {
    Transform t = new Transform();
    // From eye (0,1500,4096) the target lies along (0,-1500,-3346), about 3667 long, so the unit
    // direction scaled by 4096 is about (0,-1676,-3738).
    t.lookAt(0, 1500, 4096, 0, 0, 750, 0, 4096, 0);
    near(0, t.getElement(3));
    near(1500, t.getElement(7));
    near(4096, t.getElement(11));
    // column 2 points at the target, column 0 is the side, column 1 the up
    near(0, t.getElement(2));
    near(-1676, t.getElement(6));
    near(-3738, t.getElement(10));
    near(-4096, t.getElement(0));
    near(0, t.getElement(4));
    near(0, t.getElement(1));
    near(3738, t.getElement(5));
    near(-1676, t.getElement(9));
  }

  @Test
  public void inverseUndoesRigidTransform() {
    Transform t = new Transform();
    t.translate(1234, -567, 8900);
    t.rotate(0, 4096, 0, 700);
    t.rotate(4096, 0, 0, 300);
    t.translate(50, 60, -70);
    Transform inv = new Transform();
    inv.copyFrom(t);
    inv.loadInverse();
    t.multiply(inv);
    for (int i = 0; i < 12; i++) {
      // i % 5 == 0 picks elements 0, 5 and 10, the diagonal of the row-major 3 by 4 layout.
      near(i % 5 == 0 ? 4096 : 0, t.getElement(i));
    }
  }

  @Test
  public void modelWithAnActionTableStepsItsAnimationEachUpdate() {
    final List<Integer> frames = new ArrayList<Integer>();
    // setPosture is overridden to record frames; two updates give 0 and then 1024, so each update
    // moves the frame 1024 on from 0.
    ModelInstance m = new ModelInstance(new byte[0], new byte[0], null);
    m.figure = new Figure(null) {
      public void setPosture(ActionTable table, int action, int frame) {
        frames.add(Integer.valueOf(frame));
      }
    };
    m.update();
    m.update();
    assertEquals("[0, 1024]", frames.toString());
  }
}
