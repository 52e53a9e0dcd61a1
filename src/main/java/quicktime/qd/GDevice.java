package quicktime.qd;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.sg.SequenceGrabber;

/** A QuickDraw graphics device. */
public final class GDevice extends QTObject {
	private static boolean apriori = QTSession.apriori();

	private GDevice(int gd, Object owner) {
		super(gd, owner);
	}

	/** The device of the GWorld the sequence grabber draws in, or null if none was given. */
	public static GDevice fromSequenceGrabber(SequenceGrabber sg) throws StdQTException {
		int[] gw = { 0 }, gd = { 0 };
		StdQTException.checkError(SGGetGWorld(QTObject.ID(sg), gw, gd));
		// A zero device gives null rather than an exception. A found device is owned by the
		// sequence grabber.
		return gd[0] == 0 ? null : new GDevice(gd[0], sg);
	}

	private static native int SGGetGWorld(int sg, int[] gw, int[] gd);
}
