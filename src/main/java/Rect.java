/**
 * A rectangle: a sprite module, a frame's bounds or collision box, or a unit's area.
 */
public final class Rect {
	int x;
	int y;
	int width;
	int height;
}
