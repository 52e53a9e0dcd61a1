package quicktime.std.movies;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.std.StdQTException;

public class MultiMovieControllerTest {
	@Before public void open() throws Exception { QTSession.open(); }
	@After public void close() { QTSession.close(); }

	private static Movie movie(int w, int h) throws Exception {
		Movie m = new Movie();
		m.addTrack(w, h, 0);
		return m;
	}

	/** J12: movies set at a point, got by index, changed, removed one by one and all together. */
	@Test public void severalMovies() throws Exception {
		Movie a = movie(100, 50), b = movie(40, 30), c = movie(20, 20);
		MultiMovieController mmc = new MultiMovieController(a);
		assertEquals(66, mmc.getBounds().getHeight()); // the movie and the bar
		mmc.setMovie(b, QDGraphics.scratch, new QDPoint(10, 20));
		assertSame(b, mmc.getMovie());
		assertEquals(10, b.getBounds().getX());
		assertEquals(20, b.getBounds().getY());
		assertEquals(b, mmc.getIndMovie(0)); // setMovie replaced a, the current movie
		assertEquals(66 - 50 + 30, mmc.getBounds().getHeight()); // b's box and the bar
		b.setBounds(new quicktime.qd.QDRect(10, 20, 40, 60));
		mmc.movieChanged(b);
		assertEquals(76, mmc.getBounds().getHeight());
		mmc.removeAMovie(b);
		try { mmc.getIndMovie(0); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		mmc.addMovie(c, QDGraphics.scratch, new QDPoint(5, 7));
		assertEquals(c, mmc.getIndMovie(0));
		assertEquals(7, c.getBounds().getY());
		mmc.addMovie(a, QDGraphics.scratch, new QDPoint(0, 0)); // replaces c, as setMovie does
		assertEquals(a, mmc.getIndMovie(0));
		try { mmc.getIndMovie(1); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		mmc.removeAllMovies();
		assertNull(mmc.getMovie());
		try { mmc.getIndMovie(0); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		try { mmc.movieChanged(c); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
	}

	/** A movie without a port is refused with paramErr. */
	@Test public void movieWithoutPort() throws Exception {
		MultiMovieController mmc = new MultiMovieController(movie(10, 10));
		try { mmc.setMovie(movie(10, 10), null, new QDPoint(0, 0)); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
	}
}
