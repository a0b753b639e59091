/**
 * A named script variable. value is what conditions read and commands write; rank is the second
 * number the save keeps beside it.
 */
public final class PlayerEntry {
	String name;
	int value;
	int rank;
}
