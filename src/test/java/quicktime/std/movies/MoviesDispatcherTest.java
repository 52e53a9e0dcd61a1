/*
 * Checks that the movie engine calls back into Java for load progress, pre-preroll completion,
 * drawing complete, the controller's action filter and wired actions. Each test opens a session
 * and builds a 100x50 movie with one sampled track, wrapped in a MovieController. Every callback
 * appends a string to the shared `log`, and assertions compare the whole log or only its newest
 * entry. The Filter answers an action, and so stops the engine doing it, only when the action code
 * equals `handle`, so tests reassign that field between calls to change which action is vetoed.
 */
package quicktime.std.movies;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.media.BaseMedia;
import quicktime.std.movies.media.SampleDescription;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;
import quicktime.util.StringHandle;

public class MoviesDispatcherTest {
	/**
	 * JUnit makes a new test instance for each test method, so each test starts with an empty log;
	 * tests clear it themselves between phases.
	 */
	private final List<String> log = new ArrayList<String>();
	private Movie movie;
	private MovieController mc;

	@Before public void open() throws Exception {
		QTSession.open();
		movie = newMovie();
		mc = new MovieController(movie);
	}

	private static Movie newMovie() throws QTException {
		Movie m = new Movie();
		// Two samples of 600 units at media scale 600 give a 1200-unit (2 s) track at the movie's
		// scale of 600.
		new BaseMedia(m.addTrack(100, 50, 0), 600).addSample(new QTHandle(4, true), 0, 4, 600, new SampleDescription(1735291491), 2, 0);
		return m;
	}

	@After public void close() { QTSession.close(); }

	/**
	 * Throws if nothing has been logged, so it is only called after a callback has fired.
	 */
	private String last() { return log.get(log.size() - 1); }

	/** Logs each action with the values mcFilterProc decoded; handles (vetoes) the actions in `handle`. */
	private class Filter extends ActionFilter {
		int handle;
		Movie other;
		/**
		 * Returns true (handled) only for the action code in `handle`; with the default 0, every
		 * logged action passes through.
		 */
		private boolean log(short a, Object v) { log.add(a + " " + v); return a == handle; }
		public boolean execute(MovieController c, short a) { return log(a, ""); }
		public boolean execute(MovieController c, short a, float v) { return log(a, v); }
		public boolean execute(MovieController c, short a, float[] v) { return log(a, v[0]); }
		public boolean execute(MovieController c, short a, int v) { return log(a, v); }
		public boolean execute(MovieController c, short a, int[] v) { return log(a, v[0]); }
		public boolean execute(MovieController c, short a, boolean v) { return log(a, v); }
		/**
		 * Writes true into the reply, so a boolean query the filter handles reads back true
		 * whatever was set before.
		 */
		public boolean execute(MovieController c, short a, boolean[] v) { v[0] = true; return log(a, "?"); }
		/**
		 * This variant gets no action code, so 49 is logged by hand; in the callbacks test the
		 * rect width seen here is 0.
		 */
		public boolean execute(MovieController c, QDRect r) { return log((short) 49, r.getWidth()); }
		public boolean execute(MovieController c, short a, QDPoint p) { return log(a, p.getX() + "," + p.getY()); }
		public boolean execute(MovieController c, short a, TimeRecord t) { return log(a, t.getValue() + "/" + t.getScale()); }
		public boolean execute(MovieController c, short a, AtomContainer ac, Atom atom) { return log(a, ac.getSize() + " " + atom.getAtom()); }
		public boolean execute(MovieController c, short a, StringHandle s) {
			// For action 76 the string is replaced and the action is always reported handled, so
			// the engine goes on with "next" instead of its own value.
			if (a == 76) s.copyFromArray(0, "next\0".getBytes(), 0, 5); // the next URL
			return log(a, str(s)) || a == 76;
		}
		public boolean execute(MovieController c, short a, int flags, StringHandle s) { return log(a, flags + " " + str(s)); }
		public boolean execute(MovieController c, short a, TimeRecord t, String name) { return log(a, name); }
		public boolean execute(MovieController c, short a, QTGetExternalMovieRecord r) {
			// Supplies `other` as the movie a wired action targets by name or id.
			r.setMovie(other);
			return log(a, QTUtils.fromOSType(r.getTargetType()) + " " + r.getMovieName() + " " + r.getMovieID());
		}
		public boolean execute(MovieController c, short a, ResolvedQTEventSpec e) {
			// The atom type sits 4 bytes into the atom (after its size), so this logs the
			// 4-character type and the target track's id.
			try { return log(a, new String(e.getContainer().getBytes(), e.getAtom().getAtom() + 4, 4) + " " + QTObject.ID(e.getTargetTrack())); }
			catch (QTException x) { throw new RuntimeException(x); }
		}
	}

	private static String str(StringHandle s) {
		// A conversion failure becomes log text, so it shows up in the log comparison instead of
		// aborting the callback.
		try { return s.toJavaString(); } catch (QTException e) { return e.toString(); }
	}

	/** A QT atom: size, type, id, reserved, child count, reserved; then its children or data. */
	private static byte[] atom(String type, int id, byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) b.write(p, 0, p.length);
		// Example: atom("whic", 1, int4(6144)) is 24 bytes: size 24, the type, id 1, 8 zero bytes
		// for the reserved fields and child count, then the 4 data bytes. The type must be exactly
		// four single-byte characters or the total size no longer matches the buffer.
		return ByteBuffer.allocate(20 + b.size()).putInt(20 + b.size()).put(type.getBytes()).putInt(id).putLong(0).put(b.toByteArray()).array();
	}

	/**
	 * Big-endian, which is ByteBuffer's default order.
	 */
	private static byte[] int4(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }

	/** An action atom: which, its first parameter, and one more atom (a second parameter or a target). */
	private static byte[] action(int which, byte[] p1, byte[]... more) {
		// At most one extra atom, more[0], is appended after the parameter.
		return atom("actn", 1, atom("whic", 1, int4(which)), atom("parm", 1, p1), more.length > 0 ? more[0] : new byte[0]);
	}

	/** The engine calls progress, pre-preroll, drawing complete, the action filter and wired actions. */
	@Test public void callbacks() throws Exception {
		movie.setProgressProc((m, msg, op, pct) -> { log.add("progress " + msg + " " + op + " " + pct); return 0; });
		movie.loadIntoRam(0, movie.getDuration(), 0);
		// Three progress calls with messages 0, 1 and 2 for operation 8; the percentage goes from
		// 0 to 1.0.
		assertEquals("[progress 0 8 0.0, progress 1 8 1.0, progress 2 8 1.0]", log.toString());
		movie.prePreroll(0, 1f, (m, err) -> log.add("prePreroll " + (m == movie) + " " + err));
		movie.task(0); // pre-prerolling completes later, when the movie is tasked
		assertEquals("prePreroll true 0", last());
		// A start past the end is refused with -50, but the completion callback still runs with
		// that error.
		try { movie.prePreroll(movie.getDuration() + 1, 1f, (m, err) -> log.add("prePreroll " + err)); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		assertEquals("prePreroll -50", last());
		movie.setDrawingCompleteProc(0, m -> { log.add("drawn " + (m == movie)); return 0; });
		// The update asks for a redraw, and the following task runs the drawing-complete callback.
		movie.update();
		movie.task(0);
		assertEquals("drawn true", last());

		log.clear();
		Filter f = new Filter();
		// The true flag also lets idle reach the filter, which logs "1 " first; filterDecides
		// leaves it off and idle goes unlogged.
		mc.setActionFilter(f, true);
		mc.idle();
		mc.goToTime(new TimeRecord(1000, 500));
		// 500 at scale 1000 is 0.5 s, which is 300 at the movie's scale of 600.
		assertEquals(300, movie.getTime());
		mc.setVolume(0.5f);
		assertEquals(0.5f, mc.getVolume(), 0f);
		mc.setKeysEnabled(false);
		// Set after the keys call, so that set still reached the engine, while the following get
		// is answered by the filter.
		f.handle = 33;
		assertTrue(mc.getKeysEnabled()); // the filter answered
		mc.setFlags(3);
		assertEquals(3, mc.getFlags());
		assertEquals(0f, mc.getPlayRate(), 0f);
		// The slider is 16 high and starts at y 50, just below the 50-high movie.
		assertEquals(new QDRect(16, 50, 84, 16).toString(), mc.getTimeSliderRect().toString());
		mc.click(new QDPoint(30, 20), 0);
		mc.activate();
		mc.play(2f);
		assertEquals(2f, movie.getRate(), 0f);
		assertEquals("[1 , 12 500/1000, 14 0.5, 15 0.0, 32 false, 33 ?, 38 3, 39 0, 42 0.0, 49 0, 67 30,20, 3 , 8 2.0]", log.toString());

		log.clear();
		movie.setExecuteWiredActionsProc((m, flags, actions) -> { log.add("wired " + flags + " " + actions.getSize()); return 0; });
		// A root atom holding seven action atoms. String parameters are either null-terminated or
		// prefixed with their length, for example "\5hello".
		byte[] root = atom("sean", 1, action(6144, "http://x\0".getBytes()), action(6146, "\5hello".getBytes()),
			action(6151, "busy\0".getBytes(), atom("parm", 2, int4(3))), action(1028, "\3end".getBytes()),
			action(1027, int4(300), atom("targ", 1, atom("mvnm", 1, "\5other".getBytes()))), // go to time, in the movie named "other"
			action(1025, int4(0), atom("targ", 1, atom("mvid", 1, int4(7)))), action(1027, int4(movie.getDuration()))); // stop movie 7; this movie to its end
		// Twelve zero bytes of container header come before the root atom, so the size logged
		// below is ac.length.
		byte[] ac = ByteBuffer.allocate(12 + root.length).put(new byte[12]).put(root).array();
		// Must be set before execution, because the name and id target lookups are answered by the
		// filter returning `other`.
		f.other = newMovie();
		movie.executeWiredActions(5, AtomContainer.fromQTHandle(new QTHandle(ac)));
		mc.idle(); // played to its end: the next URL
		// The wired proc runs first with flags 5. Then 72 logs the container and an offset of 32,
		// which is the 12-byte header plus the root's 20-byte header, where the first action
		// starts. Every action atom is announced as "64 actn 0" before its own action.
		assertEquals("[wired 5 " + ac.length + ", 72 " + ac.length + " 32, 63 sean 0, 64 actn 0, 59 http://x, 64 actn 0, 68 hello, 64 actn 0, 69 3 busy, "
			+ "64 actn 0, 71 end, 64 actn 0, 70 mvnm other 0, 64 actn 0, 70 mvid null 7, 64 actn 0, 1 , drawn true, 76 next, 59 next]", log.toString());
		assertEquals(300, f.other.getTime());
		// The movie had been playing at 2 and has stopped at its end.
		assertEquals(0f, movie.getRate(), 0f);
	}

	/** An action the filter handles is not done; idle reaches the filter only when asked for. */
	@Test public void filterDecides() throws Exception {
		Filter f = new Filter();
		// Vetoes code 8, the play action that the space bar sends.
		f.handle = 8;
		mc.setActionFilter(f);
		mc.idle();
		mc.setKeysEnabled(true);
		mc.key(' ', 0); // the space bar plays through mcActionPlay
		// Idle logs nothing here, because the filter was installed without the idle flag.
		assertEquals("[32 true, 8 1.0]", log.toString());
		assertEquals(0f, movie.getRate(), 0f);
		f.handle = 0;
		mc.key(' ', 0);
		// With handle 0 the same key press reaches the engine and starts play at rate 1.
		assertEquals(1f, movie.getRate(), 0f);
		mc.setBounds(new QDRect(0, 0, 200, 116));
		assertEquals("26 ", last());
		// Of the 116-high controller box, 16 goes to the bar and 100 to the movie.
		assertEquals(100, movie.getBounds().getHeight());
	}

	/** Drawing complete is called when the frame changed or an update asked, or always; progress can cancel. */
	@Test public void drawingAndCancel() throws Exception {
		// With flag 0 the callback fires only after a frame change or an update: the first task
		// draws nothing, the update plus task draws once, and the next task draws nothing.
		movie.setDrawingCompleteProc(0, m -> { log.add("drawn"); return 0; });
		movie.task(0);
		movie.update();
		movie.task(0);
		movie.task(0);
		assertEquals(1, log.size());
		// Flag 1 fires on every task, so the two tasks add two entries, giving 3.
		movie.setDrawingCompleteProc(1, m -> { log.add("always"); return 0; });
		movie.task(0);
		movie.task(0);
		assertEquals(3, log.size());
		// Returning -128 at message 1 makes the load fail with -128, yet message 2 is still
		// delivered.
		movie.setProgressProc((m, msg, op, pct) -> { log.add("p" + msg); return msg == 1 ? -128 : 0; });
		try { movie.loadIntoRam(0, 0, 0); fail(); } catch (StdQTException e) { assertEquals(-128, e.errorCode()); }
		assertEquals("p2", last());
	}
}
