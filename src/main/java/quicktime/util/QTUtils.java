package quicktime.util;

import quicktime.QTObject;

/** Conversions between QuickTime's fixed-point numbers, OSTypes and strings and Java's, and bounds checks. */
public final class QTUtils {
	private QTUtils() {}

	/** 16.16 fixed point to float. */
	public static float Fix2X(int fixed) {
		// For example, 0x00018000 is 1.5.
		return fixed / 65536f;
	}

	public static int X2Fix(float x) {
		// Rounds to nearest, so 1.5f gives 98304. Math.round(float) clamps values beyond the int
		// range.
		return Math.round(x * 65536f);
	}

	/** Unsigned 16.16 fixed point to float. */
	public static float UFix2X(int fixed) {
		// The mask widens to long, so the top bit counts as value rather than sign: 0x80000000
		// gives 32768.0.
		return (fixed & 0xFFFFFFFFL) / 65536f;
	}

	public static int X2UFix(float x) {
		// The cast keeps the low 32 bits of the long, so 32768.0 comes out as 0x80000000, a
		// negative int.
		return (int) Math.round(x * 65536.0);
	}

	/** 8.8 fixed point to float. */
	public static float ShortFix2X(short fixed) {
		return fixed / 256f;
	}

	public static short X2ShortFix(float x) {
		// The cast to short wraps results outside -32768..32767, which is about ±128.
		return (short) Math.round(x * 256f);
	}

	public static int UByte2Int(byte b) {
		return b & 0xFF;
	}

	/** The four characters of an OSType. */
	public static String fromOSType(int type) {
		// The characters come from the highest byte down, so 0x706E6720 gives "png ".
		return new String(new char[] { (char) ((type >>> 24) & 0xFF), (char) ((type >>> 16) & 0xFF), (char) ((type >>> 8) & 0xFF), (char) (type & 0xFF) });
	}

	/** The NUL-terminated C string that starts at offset. */
	public static String CString2String(byte[] cString, int offset) {
		int end = offset;
		// Stops at the first NUL. Without one, it reads to the end of the array.
		while (end < cString.length && cString[end] != 0)
			end++;
		// Decoded with the platform's default charset.
		return new String(cString, offset, end - offset);
	}

	/** The Pascal string (a length byte, then the characters) that starts at offset. */
	public static String PString2String(byte[] pString, int offset) {
		// The length byte is read unsigned and capped at the bytes that follow. A length of 10
		// with 4 bytes left gives 4 characters.
		return new String(pString, offset + 1, Math.min(pString[offset] & 0xFF, pString.length - offset - 1));
	}

	public static byte[] String2CString(String s) {
		byte[] b = s.getBytes();
		// The extra trailing byte stays 0 and serves as the terminator.
		byte[] c = new byte[b.length + 1];
		System.arraycopy(b, 0, c, 0, b.length);
		return c;
	}

	/** Runs the collector, so that unreachable QuickTime objects free their native memory, when the Java heap runs low. */
	public static void checkFreeMemory() {
		Runtime rt = Runtime.getRuntime();
		// Max minus total plus free is the heap still available. Below 1 MiB, the collector and
		// finalisation run.
		if (rt.maxMemory() - rt.totalMemory() + rt.freeMemory() < 1024 * 1024) {
			System.gc();
			System.runFinalization();
		}
	}

	/** Refuses a range of length bytes at offset that does not lie within the object's size. */
	static void checkQTObjectSizeAndOffset(QTObject obj, int offset, int length, Object unused) {
		// Anything that is not a QTPointerRef is cast to QTHandleRef, so any other type throws
		// ClassCastException.
		int size = obj instanceof QTPointerRef ? ((QTPointerRef) obj).getSize() : ((QTHandleRef) obj).getSize();
		// Comparing offset with size - length avoids the int overflow that offset + length could
		// hit.
		if (offset < 0 || length < 0 || offset > size - length)
			throw new ArrayIndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + size);
	}

	/**
	 * Refuses a copy of length elements of elementSize bytes between the memory at ptr (size bytes,
	 * from offset) and an array of arrayLength elements (from arrayOffset) that leaves either.
	 */
	static void doBoundsChecks(int ptr, int offset, int size, int length, int elementSize, int arrayOffset, int arrayLength) {
		if (ptr == 0)
			throw new NullPointerException("The memory is not allocated");
		// Long arithmetic keeps length * elementSize from overflowing int.
		if (offset < 0 || length < 0 || arrayOffset < 0 || (long) offset + (long) length * elementSize > size || arrayOffset > arrayLength - length)
			throw new ArrayIndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + size);
	}
}
