/**
 * Holds one sprite frame's bounds, collision box and module placements.
 */
public final class Frame {
	Rect bounds = new Rect();
	Rect collision = new Rect();
	int[][] parts;
}
