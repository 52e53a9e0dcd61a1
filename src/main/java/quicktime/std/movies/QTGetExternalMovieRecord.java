package quicktime.std.movies;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.util.QTPointerRef;

/** The record of mcActionGetExternalMovie: targetType @0, movieName (Pascal string pointer) @4, movieID @8, theMovie (Movie*) @12, controller (MovieController*) @16. */
public final class QTGetExternalMovieRecord extends QTPointerRef {
	private static boolean apriori = QTSession.apriori();
	/**
	 * Five 4-byte fields at offsets 0, 4, 8, 12 and 16.
	 */
	public static final int kNativeSize = 20;

	QTGetExternalMovieRecord(int ptr, Object owner) {
		super(ptr, kNativeSize, owner);
	}

	public int getTargetType() {
		return getIntAt(0);
	}

	public int getMovieID() {
		return getIntAt(8);
	}

	/** The name of the movie looked for; null when it is looked for by ID. */
	public String getMovieName() {
		int p = getIntAt(4);
		if (p == 0) return null;
		// A pointer minus the record's address gives an offset usable with getByteAt.
		p -= _ID();	// the Pascal string, as an offset from this record
		// The Pascal length byte is unsigned, so a name is at most 255 bytes.
		byte[] name = new byte[getByteAt(p) & 0xff];
		getBytesAt(p + 1, name.length, name, 0);
		return new String(name);
	}

	/** Answers the movie that then receives the action. */
	public void setMovie(Movie m) {
		// theMovie points outside the record's start too, so it is turned into an offset the same
		// way.
		setIntAt(getIntAt(12) - _ID(), QTObject.ID(m));	// *theMovie
	}
}
