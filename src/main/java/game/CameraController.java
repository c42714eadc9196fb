/*
 * Drives a 3D camera around a target car by rebuilding the inherited transform on every step.
 * step(delta) picks a behaviour from mode. Some modes follow or orbit the car, and some play timed
 * scripted moves driven by timer, phase, fallTimer and the angle accumulators. chaseCamera keeps
 * the previous eye position and only re-aims. update() must run before mode 6, so that fallCamera
 * has an eye position and a full 6000 countdown. After each step the camera's ground position is
 * mapped to tileSlot, which TrackMap.drawNearby reads to pick the tiles it draws.
 */
package game;

public final class CameraController extends Viewport {
  /**
   * Of these offsets, only iZoomOffset and iYawOffset are read in this class: the first lengthens
   * the follow distance, and the second is subtracted from the follow camera's pitch rotation.
   */
  public static int iZoomOffset = 0;
  public static int iHeightOffset = 0;
  public static int iSideOffset = 0;
  public static int iYawOffset = 0;
  public static int iPitchOffset = 0;
  public static int iRollOffset = 0;
  public static int zoomTarget = 0;
  public static int zoomValue = 0;
  public static int heightTarget = 0;
  public static int heightValue = 0;
  
  public Car target;
  public int mode;
  /**
   * When 1, modes 0, 1, 2 and 9 return early and leave the transform as it was; the other modes do
   * not check it.
   */
  public int paused;
  /**
   * Position of the camera's tile within track.tileIds, or -1 when that tile is not in the list.
   */
  public int tileSlot;
  /**
   * Eye position captured by update() for the fall sequence in mode 6.
   */
  public int eyeX;
  public int eyeY;
  public int eyeZ;
  public int fallTimer;
  private Transform savedTransform;
  public int phase;
  public int timer;
  public int spiralAngle;
  public int ticks;
  public int spinAngle;
  
  public CameraController(final ModelInstance modelInstance, final int zNear, final int zFar, final int fov, final int scale) {
    super(zNear, zFar, fov, scale);
    // Matches the length of intro phase 0, which introCamera counts down from.
    this.timer = 4600;
    this.savedTransform = new Transform();
    this.ticks = 0;
    super.transform = new Transform();
  }
  
  /**
   * Mode selects the camera behaviour; unknown modes leave the transform untouched, but
   * tileSlot is still refreshed.
   */
  public final void step(final long delta) {
    switch (this.mode) {
      case 0: {
        this.followCamera();
        break;
      }
      case 1: {
        this.followCameraSmooth();
        break;
      }
      case 2: {
        this.overviewCamera();
        break;
      }
      case 9: {
        this.sideCamera();
        break;
      }
      case 3: {
        this.chaseCamera();
        break;
      }
      case 4: {
        this.spiralCamera(delta);
        break;
      }
      case 5: {
        this.lookAtTrack();
        break;
      }
      case 6: {
        this.fallCamera(delta);
        break;
      }
      case 7: {
        this.introCamera(delta);
        break;
      }
      case 10: {
        this.spinCamera();
        break;
      }
      case 8: {
        this.endCamera(delta);
        break;
      }
    }
    // Elements 3 and 11 are the x and z parts of the position that update() also reads as the eye;
    // the grid index under them is turned into a position in the track's tile order.
    this.tileSlot = RaceEngine.track.indexOfTileId(RaceEngine.track.tileIndexAt(super.transform.getElement(3), super.transform.getElement(11)));
  }
  
  /**
   * Steps value toward target with no clamping, so it lands on target only when the gap is a
   * multiple of step: 0 toward 6 with step 3 gives 3, then 6, and then stays at 6.
   */
  public static int moveToward(int value, final int target, final int step) {
    int sign = 1;
    if (value > target) {
      sign = -1;
    }
    if (value * sign < target * sign) {
      value += step * sign;
    }
    return value;
  }
  
  private void followCamera() {
    if (this.paused == 1) {
      return;
    }
    int fixedAngle;
    // The slope angle from cY up to the car's elevation over a fixed run of 5000 is doubled and
    // clamped at zero, so the camera only tilts further when elevation is above cY.
    if ((fixedAngle = RaceEngine.toFixedAngle(RaceEngine.atan2Deg(this.target.elevation - this.target.cY, 5000L)) * 2) < 0) {
      fixedAngle = 0;
    }
    // Converts heading, where 368640 units make a full turn, into the 4096-per-turn angles used by
    // rotate: 92160 becomes 1024, a quarter turn.
    final int heading = this.target.heading * 4096 / 368640;
    super.transform.setIdentity();
    super.transform.translate(this.target.x, this.target.elevation, this.target.y);
    super.transform.rotate(0, 4096, 0, heading);
    super.transform.rotate(4096, 0, 0, 200 - iYawOffset + (4096 * fixedAngle >> 10) / 360);
    // The offset comes after both rotations, so it turns with the car and stays behind it;
    // iZoomOffset pushes it further back.
    super.transform.translate(0, 700, -2500 - iZoomOffset);
  }
  
  private void overviewCamera() {
    if (this.paused == 1) {
      return;
    }
    // Starts from the car's own transform so the camera rides with it, then rolls by the car's
    // turn rate.
    super.transform.copyFrom(this.target.transform);
    super.transform.translate(0, 600, 0);
    super.transform.rotate(0, 0, 4096, this.target.turnRate * 100 >> 10);
    super.transform.scale(2396, 2396, 2396);
  }
  
  private void sideCamera() {
    if (this.paused == 1) {
      return;
    }
    super.transform.copyFrom(this.target.transform);
    super.transform.translate(0, 400, -300);
    super.transform.rotate(4096, 0, 0, 100);
    super.transform.scale(2396, 2396, 2396);
  }
  
  private void chaseCamera() {
    // Keeps whatever eye position the previous mode left and only turns the view toward the car,
    // with +y as up.
    super.transform.lookAt(super.transform.getElement(3), super.transform.getElement(7), super.transform.getElement(11), this.target.x, this.target.elevation, this.target.y, 0, 4096, 0);
  }
  
  private void spiralCamera(final long delta) {
    // Integer halving of delta: a delta of 1 adds nothing, and a delta of 33 adds 16.
    this.spiralAngle = (int)(this.spiralAngle + delta / 2L);
    super.transform.setIdentity();
    super.transform.translate(this.target.x, this.target.elevation, this.target.y);
    super.transform.rotate(0, 4096, 0, this.spiralAngle);
    super.transform.rotate(4096, 0, 0, 200);
    super.transform.translate(0, 200, -2500);
  }
  
  private void lookAtTrack() {
    super.transform.setIdentity();
    super.transform.translate(this.target.x, this.target.elevation, this.target.y);
    super.transform.rotate(0, 4096, 0, this.target.headingCopy * 4096 / 368640);
    super.transform.translate(-500, 200, -200);
    super.transform.rotate(0, 0, 4096, 300);
  }
  
  private void followCameraSmooth() {
    if (this.paused == 1) {
      return;
    }
    int fixedAngle;
    if ((fixedAngle = RaceEngine.toFixedAngle(RaceEngine.atan2Deg(this.target.elevation - this.target.cY, 5000L)) * 2) < 0) {
      fixedAngle = 0;
    }
    final int heading = this.target.heading * 4096 / 368640;
    super.transform.setIdentity();
    super.transform.translate(this.target.x, this.target.elevation, this.target.y);
    super.transform.rotate(0, 4096, 0, heading);
    super.transform.rotate(4096, 0, 0, 200 + (4096 * fixedAngle >> 10) / 360);
    // Same as followCamera without the yaw and zoom offsets, placed higher and farther back.
    super.transform.translate(0, 1000, -5500);
  }
  
  public final void update() {
    this.followCamera();
    this.eyeX = super.transform.getElement(3);
    this.eyeY = super.transform.getElement(7);
    this.eyeZ = super.transform.getElement(11);
    // Restarts the fall countdown, so fallCamera begins at progress 0.
    this.fallTimer = 6000;
  }
  
  private void fallCamera(final long delta) {
    this.fallTimer = (int)(this.fallTimer - delta);
    // Clamping at zero stops progress at 1024, so the camera then holds its last pose.
    if (this.fallTimer < 0) {
      this.fallTimer = 0;
    }
    // Progress runs from 0 to 1024 over the 6000 countdown: a fallTimer of 1500 gives 1024 - 256 =
    // 768.
    final int progress = 1024 - this.fallTimer * 1024 / 6000;
    final int x = this.eyeX + RaceEngine.lerp(4000, 0, progress);
    final int z = this.eyeZ + RaceEngine.lerp(-25000, 2500, progress);
    super.transform.setIdentity();
    super.transform.lookAt(x, this.eyeY, z, this.target.x, this.target.elevation + 700, this.target.y, 0, 4096, 0);
  }
  
  private void introCamera(final long delta) {
    this.timer = (int)(this.timer - delta);
    switch (this.phase) {
      case 0: {
        final int progress = 1024 - this.timer * 1024 / 4600;
        super.transform.setIdentity();
        super.transform.lookAt(500, 6000 - RaceEngine.lerp(0, 5400, progress), 31900, 500, 600, 29900 - RaceEngine.lerp(5000, 0, progress), 0, 4096, 0);
        if (this.timer < 0) {
          this.phase = 1;
          // Carries any overshoot into the next phase: a timer of -30 starts phase 1 at 6970.
          this.timer = 7000 - RaceEngine.absInt(this.timer);
          // Saves the finished pose so that phase 1 builds on it rather than on identity.
          this.savedTransform.copyFrom(super.transform);
          break;
        }
        break;
      }
      case 1: {
        final int progress = 1024 - this.timer * 1024 / 7000;
        super.transform.setIdentity();
        super.transform.copyFrom(this.savedTransform);
        // Translating forward, turning, then translating back turns the camera about a point 2000
        // ahead of it instead of about the eye.
        super.transform.translate(0, 0, 2000);
        super.transform.rotate(0, 4096, 0, RaceEngine.lerp(50, 2048, progress));
        super.transform.translate(0, 0, -2000);
        if (this.timer < 0) {
          this.phase = 2;
          this.timer = 9000 - RaceEngine.absInt(this.timer);
          this.savedTransform.copyFrom(super.transform);
          break;
        }
        break;
      }
      case 2: {
        // Phase 2 only waits; the pose left by phase 1 stays on screen.
        if (this.timer < 0) {
          this.phase = 3;
          this.timer = 2000 - RaceEngine.absInt(this.timer);
          break;
        }
        break;
      }
      case 3: {
        final int progress = 1024 - this.timer * 1024 / 2000;
        super.transform.setIdentity();
        super.transform.copyFrom(this.savedTransform);
        super.transform.translate(0, RaceEngine.lerp(0, 3500, progress), 0);
        if (this.timer < 0) {
          // Phase 4 has no case, so the last raised pose remains from then on.
          this.phase = 4;
          break;
        }
        break;
      }
    }
  }
  
  private void spinCamera() {
    ++this.ticks;
    // The long cast keeps (ticks << 10) * 4096 from overflowing int once ticks reaches 512; each
    // tick adds 1024 heading units, so 90 ticks give 1024, a quarter turn.
    final int angle = (int)(((long)this.ticks << 10) * 4096 / 368640);
    super.transform.setIdentity();
    super.transform.translate(this.target.x, this.target.elevation, this.target.y);
    super.transform.rotate(0, 4096, 0, angle);
    super.transform.translate(0, 900, -2500);
  }
  
  private void endCamera(final long delta) {
    // Only counted down here; the orbit depends on spinAngle alone, which grows by a third of
    // delta.
    this.timer = (int)(this.timer - delta);
    this.spinAngle = (int)(this.spinAngle + delta / 3L);
    super.transform.setIdentity();
    // Orbits a fixed world point, looking in from 1900 units away.
    super.transform.translate(997, 500, 30004);
    super.transform.rotate(0, 4096, 0, this.spinAngle);
    super.transform.rotate(4096, 0, 0, 100);
    super.transform.translate(0, 0, -1900);
  }
}
