package quicktime.std.movies;

import quicktime.QTSession;
import quicktime.util.QTPointerRef;

/** The record of mcActionGetExternalMovie: targetType @0, movieName (Pascal string pointer) @4, movieID @8, theMovie (Movie*) @12, controller (MovieController*) @16. */
public final class QTGetExternalMovieRecord extends QTPointerRef {
	private static boolean apriori = QTSession.apriori();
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
}
