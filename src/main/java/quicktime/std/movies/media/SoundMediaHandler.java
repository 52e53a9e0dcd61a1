package quicktime.std.movies.media;

/** The handler of a sound media. */
public final class SoundMediaHandler extends MediaHandler {
	/**
	 * Made only within this package; the media that made it owns it.
	 */
	SoundMediaHandler(int id, Object owner) {
		super(id, owner);
	}
}
