/*
 * Provides one execute overload for each kind of parameter a movie controller action can carry.
 * Each overload returns false by default, so the action goes on as if there were no filter. A
 * subclass overrides only the overloads whose parameter kinds match the actions it wants, and
 * tells those actions apart by the action code.
 */
package quicktime.std.movies;

import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.clocks.TimeRecord;
import quicktime.util.StringHandle;

/**
 * A movie controller's action filter: override the execute method for the parameter kind of the
 * actions of interest; return true when the action is handled (the controller then skips it).
 */
public class ActionFilter {
	/**
	 * Receives only the action code, with no value attached.
	 */
	public boolean execute(MovieController mc, short action) { return false; }
	public boolean execute(MovieController mc, short action, float value) { return false; }
	public boolean execute(MovieController mc, short action, float[] value) { return false; }
	public boolean execute(MovieController mc, short action, int value) { return false; }
	public boolean execute(MovieController mc, short action, int[] value) { return false; }
	public boolean execute(MovieController mc, short action, boolean value) { return false; }
	public boolean execute(MovieController mc, short action, boolean[] value) { return false; }
	/**
	 * The only overload without an action code: it receives just the controller and a rectangle.
	 */
	public boolean execute(MovieController mc, QDRect rect) { return false; }
	public boolean execute(MovieController mc, short action, QDPoint where) { return false; }
	public boolean execute(MovieController mc, short action, TimeRecord time) { return false; }
	public boolean execute(MovieController mc, short action, TimeRecord time, String chapterName) { return false; }
	public boolean execute(MovieController mc, short action, StringHandle string) { return false; }
	public boolean execute(MovieController mc, short action, int flags, StringHandle string) { return false; }
	public boolean execute(MovieController mc, short action, AtomContainer container, Atom atom) { return false; }
	public boolean execute(MovieController mc, short action, QTGetExternalMovieRecord record) { return false; }
	public boolean execute(MovieController mc, short action, ResolvedQTEventSpec event) { return false; }
}
