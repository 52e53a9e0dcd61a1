package quicktime.std.movies;

/** Called when a movie's pre-preroll completes, with its error code. */
public interface MoviePrePreroll {
	/**
	 * err is the pre-preroll's error code, passed through unchanged.
	 */
	void execute(Movie movie, int err);
}
