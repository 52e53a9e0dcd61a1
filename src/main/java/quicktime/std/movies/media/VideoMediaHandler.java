package quicktime.std.movies.media;

/** The handler of a video media. */
public class VideoMediaHandler extends VisualMediaHandler {
	/**
	 * Package-private, so only code in this package wraps a native handler.
	 */
	VideoMediaHandler(int id, Object owner) {
		super(id, owner);
	}
}
