/*
 * Stands in for the Processing sprites library's Vector2D: only the members
 * that Setubun calls.
 */
package sprites.maths;

public class Vector2D {
	public double x;
	public double y;

	public Vector2D(double x, double y) {
		set(x, y);
	}

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double distance(Vector2D other) {
		return Math.hypot(other.x - x, other.y - y);
	}
}
