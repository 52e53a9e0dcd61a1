package quicktime.util;

/** A run of fields to flip: count fields of size bytes (2, 4 or 8), starting at offset. */
public final class EndianFlipSpec {
	final int offset, size, count;

	/**
	 * Not checked here. flipRun throws -50 for a run that passes the end of the array.
	 */
	public EndianFlipSpec(int offset, int size, int count) {
		this.offset = offset;
		this.size = size;
		this.count = count;
	}
}
