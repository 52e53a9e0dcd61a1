/*
 * Callback interface whose one method gets a wake-up time and flags and returns an int result.
 */
package quicktime.std.movies;

public interface NextTaskNeededSooner {
	int execute(int wakeUpTime, int flags);
}
