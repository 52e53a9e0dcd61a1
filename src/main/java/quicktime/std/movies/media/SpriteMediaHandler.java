package quicktime.std.movies.media;

/** The handler of a sprite media. */
public final class SpriteMediaHandler extends VisualMediaHandler {
	/**
	 * Made only within this package; the media that made it owns it.
	 */
	SpriteMediaHandler(int id, Object owner) {
		super(id, owner);
	}
}
