package quicktime.std.movies.media;

/** The handler of a QTVR media. */
public final class QTVRMediaHandler extends MediaHandler {
	/**
	 * Made only within this package; the media that made it owns it.
	 */
	QTVRMediaHandler(int id, Object owner) {
		super(id, owner);
	}
}
