public final class ChunkIndex {

	int count;
	short tag;
	int[] lows;
	int[] highs;

}
