package quicktime.std.movies.media;

/** The handler of a music media. */
public final class MusicMediaHandler extends MediaHandler {
	/**
	 * Made only within this package; the media that made it owns it.
	 */
	MusicMediaHandler(int id, Object owner) {
		super(id, owner);
	}
}
