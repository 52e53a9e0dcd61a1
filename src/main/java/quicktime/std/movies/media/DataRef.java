package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTHandleRef;

/**
 * A data reference: a handle whose contents name where data is, with its type. A handle data
 * reference ('hndl') holds the id of the handle; a URL data reference ('url ') a C string.
 */
public final class DataRef extends QTHandleRef {
	private static boolean apriori = QTSession.apriori();

	private final int type;
	private QTHandleRef target;

	/** A data reference to the data in a handle. */
	public DataRef(QTHandleRef handle) throws QTException {
		super(4, true);
		setIntAt(0, QTObject.ID(handle));
		type = 1752065132 /* 'hndl' */;
		// Keeps the referenced handle reachable for as long as this reference exists.
		target = handle;
	}

	/** A data reference to a URL. */
	public DataRef(String url) throws QTException {
		// One extra byte for the terminating zero: an 8-character URL takes 9 bytes.
		super(url.length() + 1, true);
		setCStringAt(0, url.length() + 1, url);
		type = 1970433056 /* 'url ' */;
	}

	/**
	 * Wraps an existing handle whose type is already known; owner ties it to its source.
	 */
	private DataRef(int id, int type, Object owner) {
		super(id, owner, false);
		this.type = type;
	}

	/** The data reference a sequence grabber records to. */
	public static DataRef fromSequenceGrabber(SequenceGrabber sg) throws StdQTException {
		int[] ref = { 0 }, type = { 0 }, flags = { 0 };
		StdQTException.checkError(SGGetDataRef(QTObject.ID(sg), ref, type, flags));
		// The grabber is the owner, so the handle is tied to it. The type is kept apart because
		// the handle does not hold it.
		return new DataRef(ref[0], type[0], sg);
	}

	public int getType() {
		return type;
	}

	private static native int SGGetDataRef(int sg, int[] ref, int[] type, int[] flags);
}
