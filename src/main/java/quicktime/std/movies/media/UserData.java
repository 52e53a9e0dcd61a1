package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.TimeCodeDescription;
import quicktime.std.qtcomponents.TimeCoder;
import quicktime.std.sg.SequenceGrabber;

/** A QuickTime user data list. */
public final class UserData extends QTObject {
	private static boolean apriori = QTSession.apriori();

	UserData(int id, Object owner) {
		super(id, owner);
	}

	/** The settings of a sequence grabber (the caller's copy). */
	public static UserData fromSequenceGrabber(SequenceGrabber sg) throws StdQTException {
		int[] ud = { 0 };
		// Flags 0; the list comes back through the one-element array.
		StdQTException.checkError(SGGetSettings(QTObject.ID(sg), ud, 0));
		// No owner, so the list is not tied to the grabber's lifetime.
		return new UserData(ud[0], null);
	}

	/** The source reference of a time code description (the caller's copy). */
	public static UserData fromTimeCoderSource(TimeCoder tc, TimeCodeDescription desc) throws QTException {
		int[] ud = { 0 };
		StdQTException.checkError(TCGetSourceRef(QTObject.ID(tc), QTObject.ID(desc), ud));
		// No owner, so the list is not tied to the coder's lifetime.
		return new UserData(ud[0], null);
	}

	private static native int SGGetSettings(int sg, int[] ud, int flags);
	private static native int TCGetSourceRef(int tc, int desc, int[] ud);
}
