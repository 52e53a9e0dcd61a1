package quicktime.qd;

import quicktime.QTSession;
import quicktime.util.QTHandleRef;

/** A QuickDraw region; the stand-in engine keeps its bounding rectangle. */
public final class Region extends QTHandleRef {
	private static boolean apriori = QTSession.apriori();

	private Region(int rgn, Object owner) {
		super(rgn, owner, false);
	}

	/** A new empty region. */
	Region() throws QDException {
		// newRgn throws rather than returning 0, so a region never wraps a zero handle.
		this(newRgn(), null);
	}

	/** A new region that is the rectangle r. */
	public Region(QDRect r) throws QDException {
		this();
		// The engine reads r's record array itself, and the region becomes that rectangle.
		RectRgn(_ID(), r.getRect());
	}

	private static int newRgn() throws QDException {
		int rgn = NewRgn();
		// A zero handle means NewRgn could not allocate a region. It is reported as -108
		// (memFullErr).
		if (rgn == 0)
			throw new QDException(-108 /* memFullErr */);
		return rgn;
	}

	/** The clip region a sequence grabber channel handed out (a copy the caller owns), or null for none. */
	public static Region fromSGChannel(int rgn) {
		// A zero handle means there is no clip, so it gives null.
		return rgn == 0 ? null : new Region(rgn, null);
	}

	/** The clip region a graphics importer handed out (a copy the caller owns), or null for none. */
	public static Region fromGraphicsImporter(int rgn) {
		return rgn == 0 ? null : new Region(rgn, null);
	}

	public QDRect getBounds() {
		QDRect r = new QDRect();
		// The engine fills the new rectangle's record in place.
		GetRegionBounds(_ID(), r.getRect());
		return r;
	}

	private static native int NewRgn();
	private static native void RectRgn(int rgn, byte[] rect);
	private static native void GetRegionBounds(int rgn, byte[] rect);
}
