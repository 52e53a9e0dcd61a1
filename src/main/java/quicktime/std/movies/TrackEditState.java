package quicktime.std.movies;

import quicktime.QTObject;

/** A saved edit state. */
public final class TrackEditState extends QTObject {
	TrackEditState(int id, Object owner) {
		super(id, owner);
	}
}
