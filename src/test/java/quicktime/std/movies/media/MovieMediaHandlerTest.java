package quicktime.std.movies.media;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.util.QTHandle;

public class MovieMediaHandlerTest {
	private MovieMediaHandler mh;

	@Before public void open() throws Exception {
		QTSession.open();
		mh = (MovieMediaHandler) new MovieMedia(new Movie().addTrack(320, 240, 1), 600).getHandler();
	}

	@After public void close() { QTSession.close(); }

	/** A child movie as the movie exporter writes it: time scale 1000, duration 5000, a video and a sound track. */
	static byte[] child() {
		ByteBuffer b = ByteBuffer.allocate(76);
		b.putInt(76).putInt(0x6d6f6f76).putInt(20).putInt(0x6d766864).putInt(1000).putInt(5000).putInt(2);
		b.putInt(24).putInt(0x7472616b).putInt(1).putInt(0x76696465).putInt(600).putInt(3000);
		b.putInt(24).putInt(0x7472616b).putInt(2).putInt(0x736f756e).putInt(22050).putInt(5000);
		return b.array();
	}

	/** J11: child movie data references set, got and loaded; the current movie's properties. */
	@Test public void childMovies() throws Exception {
		DataRef ref = new DataRef(new QTHandle(child()));
		mh.setChildMovieDataReference(1, 0, ref);
		assertEquals(1752065132, mh.getChildMovieDataReference(1, 0).getType());
		mh.loadChildMovieFromDataReference(1);
		assertEquals(5000, mh.getCurrentMoviePropertyDuration());
		assertEquals(1000, mh.getCurrentMoviePropertyTimeScale());
		assertEquals(1000, mh.getCurrentMoviePropertyTime().getScale());
		assertEquals(0, mh.getCurrentMoviePropertyTime().getValue());
		assertEquals(2, mh.getCurrentMoviePropertyTrackList()[0]);
		assertEquals(0x736f756e, mh.getCurrentTrackPropertyMediaType(2));
		assertEquals(1f, mh.getCurrentMoviePropertyMatrix().getSx(), 0f);
		assertEquals(0, mh.getCurrentMoviePropertyNaturalBounds().getWidth());
	}

	/** Nothing is current before a child is loaded; a reference must be set and name a movie. */
	@Test public void refusals() throws Exception {
		int[] codes = new int[3];
		try { mh.getCurrentMoviePropertyDuration(); } catch (StdQTException e) { codes[0] = e.errorCode(); }
		try { mh.loadChildMovieFromDataReference(2); } catch (StdQTException e) { codes[1] = e.errorCode(); }
		mh.setChildMovieDataReference(2, 0, new DataRef(new QTHandle(new byte[8])));
		try { mh.loadChildMovieFromDataReference(2); } catch (StdQTException e) { codes[2] = e.errorCode(); }
		assertArrayEquals(new int[] { -2010, -50, -2010 }, codes);
	}
}
