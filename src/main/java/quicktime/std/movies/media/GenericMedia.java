package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.movies.Track;

/** A media of a type the library does not know, whose class registers itself with addMediaType. */
public abstract class GenericMedia extends Media {
	GenericMedia(Track track, int timeScale, DataRef dataRef, int mediaType) throws QTException {
		super(track, mediaType, timeScale, dataRef);
	}

	GenericMedia(Track track, int timeScale, int mediaType) throws QTException {
		this(track, timeScale, null, mediaType);
	}

	/** Media.fromTrack makes media of this type as objects of the named class. */
	static void addMediaType(int mediaType, String className) {
		// A later registration for the same type replaces the earlier one, built-in types
		// included.
		mediaClasses.put(new Integer(mediaType), className);
	}
}
