/*
 * Tests a movie media handler that plays a child movie from a data reference inside a 320x240
 * parent track at scale 600. A child is exported to a handle and set as reference 1. Once it is
 * loaded, the current-movie queries report its duration, scale, time, tracks, matrix and natural
 * bounds. The refusals test shows these queries fail until a child is loaded.
 */
package quicktime.std.movies.media;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

public class MovieMediaHandlerTest {
	private MovieMediaHandler mh;
	private Movie movie;
	private MovieMedia media;

	@Before public void open() throws Exception {
		QTSession.open();
		media = new MovieMedia((movie = new Movie()).addTrack(320, 240, 1), 600);
		mh = (MovieMediaHandler) media.getHandler();
	}

	@After public void close() { QTSession.close(); }

	/** A child movie, exported: time scale 1000, duration 5000, tracks of 320x240 and 100x300, the second a sound track. */
	static QTHandle child() throws Exception {
		Movie m = new Movie();
		m.setTimeScale(1000);
		m.addTrack(320, 240, 0);
		// Five sound samples of 22050 units at scale 22050 last 5 s, which is 5000 at the child's
		// scale of 1000.
		new SoundMedia(m.addTrack(100, 300, 1), 22050).addSample(new QTHandle(4, true), 0, 4, 22050, new SoundDescription(0x74776f73 /* 'twos' */), 5, 0);
		// Exports the whole child movie as a movie into an in-memory handle.
		return new MovieExporter(0x4d6f6f56 /* 'MooV' */).toHandle(m, null, 0, m.getDuration());
	}

	/** Child movie data references set, got and loaded; the current movie's properties. */
	@Test public void childMovies() throws Exception {
		DataRef ref = new DataRef(child());
		mh.setChildMovieDataReference(1, 0, ref);
		assertEquals(1752065132, mh.getChildMovieDataReference(1, 0).getType());
		mh.setChildMovieDataReference(3, 0, new DataRef("file:///x"));
		// For the URL reference the bytes hold a native-order int, which is wrapped back into a
		// handle to read the text.
		int back = ByteBuffer.wrap(mh.getChildMovieDataReference(3, 0).getBytes()).order(ByteOrder.nativeOrder()).getInt();
		assertEquals("file:///x\0", new String(new QTHandle(back, this, false) {}.getBytes(), 0, 10)); // the whole reference comes back
		// Loading is required before any current-movie property can be read.
		mh.loadChildMovieFromDataReference(1);
		assertEquals(5000, mh.getCurrentMoviePropertyDuration());
		assertEquals(1000, mh.getCurrentMoviePropertyTimeScale());
		assertEquals(1000, mh.getCurrentMoviePropertyTime().getScale());
		assertEquals(0, mh.getCurrentMoviePropertyTime().getValue());
		// Adds a 1 s sample to the parent so the controller has time to move to.
		media.addSample(new QTHandle(4, true), 0, 4, 600, new SampleDescription(1836019574 /* 'moov' */), 1, 0);
		new MovieController(movie).goToTime(new TimeRecord(600, 300));
		// 300/600 s is 0.5 s, which is 500 at the child's scale of 1000.
		assertEquals(500, mh.getCurrentMoviePropertyTime().getValue()); // 300/600 s of the parent
		// The child's second track, the 100x300 one, is the sound track.
		assertEquals(2, mh.getCurrentMoviePropertyTrackList()[0]);
		assertEquals(0x736f756e, mh.getCurrentTrackPropertyMediaType(2));
		assertEquals(1f, mh.getCurrentMoviePropertyMatrix().getSx(), 0f);
		QDRect natural = mh.getCurrentMoviePropertyNaturalBounds(); // the child's tracks' boxes from 0,0
		assertEquals(0, natural.getX()); assertEquals(0, natural.getY());
		// Both boxes start at 0,0: the width is the larger of 320 and 100, and the height the
		// larger of 240 and 300.
		assertEquals(320, natural.getWidth()); assertEquals(300, natural.getHeight());
	}

	/** Nothing is current before a child is loaded; a reference must be set and name a movie. */
	@Test public void refusals() throws Exception {
		int[] codes = new int[3];
		try { mh.getCurrentMoviePropertyDuration(); } catch (StdQTException e) { codes[0] = e.errorCode(); }
		// Nothing is set at index 2 yet, so -50.
		try { mh.loadChildMovieFromDataReference(2); } catch (StdQTException e) { codes[1] = e.errorCode(); }
		mh.setChildMovieDataReference(2, 0, new DataRef(new QTHandle(new byte[8])));
		// Eight zero bytes do not form a movie, so loading fails with the same -2010 as before any
		// load.
		try { mh.loadChildMovieFromDataReference(2); } catch (StdQTException e) { codes[2] = e.errorCode(); }
		assertArrayEquals(new int[] { -2010, -50, -2010 }, codes);
	}
}
