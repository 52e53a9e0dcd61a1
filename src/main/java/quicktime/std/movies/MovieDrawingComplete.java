package quicktime.std.movies;

/** Called when a movie has drawn. */
public interface MovieDrawingComplete {
	/**
	 * The int answered is handed back as the callback's result.
	 */
	int execute(Movie movie);
}
