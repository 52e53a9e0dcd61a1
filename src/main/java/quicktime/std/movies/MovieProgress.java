package quicktime.std.movies;

/** Called during a long movie operation: message (open 0, update 1, close 2), operation, percent done. */
public interface MovieProgress {
	/**
	 * The int answered is handed back as the callback's result.
	 */
	int execute(Movie movie, int message, int whatOperation, float percentDone);
}
