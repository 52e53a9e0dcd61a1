package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.QTPointerRef;

/** A QuickTime TimeRecord: value (64 bits) at 0, scale at 8, time base at 12, native byte order. */
public class TimeRecord extends QTPointerRef {
	private static boolean apriori = QTSession.apriori();
	/**
	 * 16 bytes: the 64-bit value at 0, the 32-bit scale at 8, and the time base at 12.
	 */
	public static final int kNativeSize = 16;

	public TimeRecord() throws QTException {
		super(kNativeSize, true);
	}

	public TimeRecord(int scale, long value) throws QTException {
		this();
		setLongAt(0, value);
		// The time base field at 12 is not set here.
		setIntAt(8, scale);
	}

	protected TimeRecord(int ptr, Object owner) {
		// Wraps an existing TimeRecord pointer of 16 bytes rather than allocating one.
		super(ptr, kNativeSize, owner);
	}

	public long getValue() {
		return getLongAt(0);
	}

	public int getScale() {
		return getIntAt(8);
	}
}
