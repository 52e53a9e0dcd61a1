package quicktime.std.movies.media;

/** The handler of a media that draws. */
public class VisualMediaHandler extends MediaHandler {
	/**
	 * Protected, so only subclasses such as VideoMediaHandler build one.
	 */
	protected VisualMediaHandler(int id, Object owner) {
		super(id, owner);
	}
}
