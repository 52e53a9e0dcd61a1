/*
 * Wraps the time base that a sequence grabber reports and keeps the grabber as its owner. A
 * non-zero status from SGGetTimeBase throws before any wrapper is made.
 */
package quicktime.std.clocks;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.sg.SequenceGrabber;

/** A QuickTime time base. */
public final class TimeBase extends QTObject {
	private static boolean apriori = QTSession.apriori();

	TimeBase(int id, Object owner) {
		super(id, owner);
	}

	public static TimeBase fromSequenceGrabber(SequenceGrabber sg) throws StdQTException {
		int[] tb = { 0 };
		StdQTException.checkError(SGGetTimeBase(QTObject.ID(sg), tb));
		return new TimeBase(tb[0], sg);
	}

	private static native int SGGetTimeBase(int sg, int[] tb);
}
