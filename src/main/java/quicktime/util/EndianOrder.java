package quicktime.util;

import java.nio.ByteOrder;

/** Flips values and structures between this machine's byte order and big-endian, QuickTime's file order. */
public final class EndianOrder {
	private EndianOrder() {}

	private static final boolean isBig = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

	public static short flipBigEndianToNative16(short s) {
		return isBig ? s : Short.reverseBytes(s);
	}

	public static short flipNativeToBigEndian16(short s) {
		// Same swap as the other direction, because reversing bytes twice restores the value.
		return isBig ? s : Short.reverseBytes(s);
	}

	public static int flipBigEndianToNative32(int i) {
		return isBig ? i : Integer.reverseBytes(i);
	}

	public static int flipNativeToBigEndian32(int i) {
		return isBig ? i : Integer.reverseBytes(i);
	}

	/** Flips the fields of a QTByteObject or byte array that the descriptor names, from big-endian to native. */
	public static void flipBigEndianToNative(Object struct, int offset, EndianDescriptor ed) throws UtilException {
		flip(struct, offset, ed);
	}

	/** Flips the fields of a QTByteObject or byte array that the descriptor names, from native to big-endian. */
	public static void flipNativeToBigEndian(Object struct, int offset, EndianDescriptor ed) throws UtilException {
		flip(struct, offset, ed);
	}

	private static void flip(Object struct, int offset, EndianDescriptor ed) throws UtilException {
		byte[] b = struct instanceof QTByteObject ? ((QTByteObject) struct).bytes : struct instanceof byte[] ? (byte[]) struct : null;
		// Error -50 for a struct that is neither a QTByteObject nor a byte array, a null
		// descriptor, or a negative offset.
		if (b == null || ed == null || offset < 0)
			throw new UtilException(-50);
		// Big-endian hosts need no flip, but the arguments are still checked first.
		if (isBig)
			return;
		if (ed.kind != EndianDescriptor.kFlipSpecs) {
			// Whole words from offset to the end. With flipAll32 on 11 bytes from offset 2, 2
			// words are flipped and the last byte is left alone.
			flipRun(b, offset, ed.kind / 8, (b.length - offset) / (ed.kind / 8));
			return;
		}
		for (int i = 0; i < ed.specs.size(); i++) {
			EndianFlipSpec spec = (EndianFlipSpec) ed.specs.elementAt(i);
			// Spec offsets are relative to offset. A failing spec leaves earlier ones already
			// flipped.
			flipRun(b, offset + spec.offset, spec.size, spec.count);
		}
	}

	private static void flipRun(byte[] b, int start, int size, int count) throws UtilException {
		// Checked before any byte of this run moves.
		if (start < 0 || start + size * count > b.length)
			throw new UtilException(-50);
		for (int f = start; f < start + size * count; f += size)
			for (int i = 0; i < size / 2; i++) {
				byte t = b[f + i];
				b[f + i] = b[f + size - 1 - i];
				b[f + size - 1 - i] = t;
			}
	}
}
