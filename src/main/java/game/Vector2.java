/*
 * Holds a two-float vector used for a car's position, velocity and collision push; scale first
 * normalises it, then multiplies both parts to reach the given length.
 */
package game;

public final class Vector2 {
	
    public float x;
    public float y;

    public Vector2() {
        y = 0;
        x = 0;
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }
  
	public final void reset()
	{
		this.x = 0;
		this.y = 0;
	}




	private float length() {
		return (float) (Math.sqrt((x * 5 * (x * 5) + (y * 5) * (y * 5))))/5;
	}

    public final void scale(float mag) {
	normalize();
	x *= mag;
	y *= mag;
    }

	private void normalize() {
		float len = length();
		x /= len;
		y /= len;
	}
}
