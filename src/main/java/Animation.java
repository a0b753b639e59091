/**
 * One animation of a Sprite: the frame indices it plays in order.
 */
public final class Animation {
	int[] frames;
}
