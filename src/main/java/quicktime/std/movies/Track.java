package quicktime.std.movies;

import quicktime.QTObject;

/** A track of a movie; the movie owns it. */
public final class Track extends QTObject {
	Track(int id, Object owner) {
		super(id, owner);
	}
}
