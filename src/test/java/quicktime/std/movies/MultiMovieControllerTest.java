package quicktime.std.movies;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class MultiMovieControllerTest {
	@Before public void open() throws Exception { QTSession.open(); }
	@After public void close() { QTSession.close(); }

	private static Movie movie(int w, int h) throws Exception {
		Movie m = new Movie();
		m.addTrack(w, h, 0);
		return m;
	}

	/** A movie set in place of the one the controller was made with, others added beside it, got by index, changed, removed one by one and all together. */
	@Test public void severalMovies() throws Exception {
		Movie a = movie(100, 50), b = movie(40, 30), c = movie(20, 20);
		MultiMovieController mmc = new MultiMovieController(a);
		// 50 for the movie and 16 for the bar.
		assertEquals(66, mmc.getBounds().getHeight()); // the movie and the bar
		mmc.setMovie(b, QDGraphics.scratch, new QDPoint(10, 20));
		assertSame(b, mmc.getMovie());
		assertEquals(10, b.getBounds().getX());
		assertEquals(20, b.getBounds().getY());
		assertEquals(b, mmc.getIndMovie(0)); // setMovie took out a, the current movie
		try { mmc.getIndMovie(1); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		assertEquals(66 - 50 + 30, mmc.getBounds().getHeight()); // b's box and the bar
		b.setBounds(new QDRect(10, 20, 40, 60));
		mmc.movieChanged(b);
		// b's new box is 60 high, plus the 16 bar.
		assertEquals(76, mmc.getBounds().getHeight());
		mmc.addMovie(c, QDGraphics.scratch, new QDPoint(200, 5));
		assertEquals(b, mmc.getIndMovie(0));
		assertEquals(c, mmc.getIndMovie(1));
		assertEquals(5, c.getBounds().getY());
		QDRect r = mmc.getBounds(); // b's box (10,20)-(50,80) and c's (200,5)-(220,25), then the bar
		assertEquals(10, r.getX()); assertEquals(5, r.getY());
		// Width runs from 10 to 220.
		assertEquals(210, r.getWidth()); assertEquals(80 - 5 + 16, r.getHeight());
		mmc.removeAMovie(b);
		assertEquals(c, mmc.getIndMovie(0));
		try { mmc.getIndMovie(1); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		mmc.addMovie(a, QDGraphics.scratch, new QDPoint(0, 0)); // a, once taken out, is held as any other
		mmc.addMovie(b, QDGraphics.scratch, new QDPoint(10, 20));
		assertEquals(a, mmc.getIndMovie(1));
		assertEquals(b, mmc.getIndMovie(2));
		// The controller is left with no current movie and no index.
		mmc.removeAllMovies();
		assertNull(mmc.getMovie());
		try { mmc.getIndMovie(0); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		// Once a movie is removed, movieChanged on it is refused.
		try { mmc.movieChanged(c); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
	}

	/** A movie without a port is refused with paramErr. */
	@Test public void movieWithoutPort() throws Exception {
		MultiMovieController mmc = new MultiMovieController(movie(10, 10));
		// A null port is refused.
		try { mmc.setMovie(movie(10, 10), null, new QDPoint(0, 0)); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
	}
}
