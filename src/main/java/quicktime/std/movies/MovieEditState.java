package quicktime.std.movies;

import quicktime.QTObject;

/** A saved edit state. */
public final class MovieEditState extends QTObject {
	/**
	 * Made only within this package; owner is the object it belongs to.
	 */
	MovieEditState(int id, Object owner) {
		super(id, owner);
	}
}
