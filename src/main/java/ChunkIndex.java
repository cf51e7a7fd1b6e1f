/**
 * Holds a position, a count and paired x and y integer arrays.
 */
public final class ChunkIndex {

	int position;
	short count;
	int[] xs;
	int[] ys;

}
