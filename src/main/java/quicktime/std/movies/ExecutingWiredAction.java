package quicktime.std.movies;

/** Called before a movie executes wired actions; a non-zero result stops them. */
public interface ExecutingWiredAction {
	/**
	 * Returning zero lets the actions run; any other value stops them.
	 */
	short execute(Movie movie, int flags, AtomContainer actions);
}
