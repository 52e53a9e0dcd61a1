/*
 * Builds a movie with one 160x120 Flash track holding the SWF as one sample of 1800 units at scale
 * 600. It then drives the handler's pan, zoom, id, frame, label, variable and version queries and
 * checks the error code of each refused query.
 */
package quicktime.std.movies.media;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.util.QTHandle;
import quicktime.util.QTPointer;

public class FlashMediaHandlerTest {
	// an uncompressed SWF: 12 frames a second, 3 frames, the second labelled "intro"
	static final byte[] SWF = { 'F', 'W', 'S', 5, 31, 0, 0, 0, 0x28, 0, 0, 0, 0, 12, 3, 0,
		0x40, 0, (byte) 0xC6, 0x0A, 'i', 'n', 't', 'r', 'o', 0, 0x40, 0, 0x40, 0, 0, 0 };

	private FlashMediaHandler fh;

	@Before public void open() throws Exception {
		QTSession.open();
		Movie movie = new Movie();
		FlashMedia fm = new FlashMedia(movie.addTrack(160, 120, 0), 600);
		fm.addSample(new QTHandle(SWF), 0, SWF.length, 1800, new FlashDescription(), 1, 0);
		fh = fm.getFlashHandler();
	}

	@After public void close() { QTSession.close(); }

	/** Pan, zoom and ref-con bounds, ids, frames and labels to movie time, variables, SWF version. */
	@Test public void flashControls() throws Exception {
		// With no pan or zoom, the bounds are the whole 160x120 track box.
		assertEquals(new QDRect(0, 0, 160, 120).toString(), fh.getRefConBounds(fh.idToRefCon(7)).toString());
		fh.setPan((short) 10, (short) 20);
		fh.setZoom((short) 200);
		fh.setZoomRect(0, 0, 50, 40);
		// The expected box is twice the pan offset (10,20 becoming 20,40) and twice the 50x40 zoom
		// rect.
		assertEquals(new QDRect(20, 40, 100, 80).toString(), fh.getRefConBounds(1).toString());
		assertEquals(7, fh.getRefConID(fh.idToRefCon(7)));
		// Frames count from 0 at 12 a second: frame 2 is 2/12 s, which is 100 at scale 600.
		assertEquals(100, fh.frameNumberToMovieTime(2));
		// The label is on frame 1, so 1/12 s, which is 50.
		assertEquals(50, fh.frameLabelToMovieTime(new QTPointer("intro\0".getBytes())));
		assertEquals(0, fh.getDisplayedFrameNumber());
		fh.setFlashVariable("/", "score", "42", false);
		fh.setFlashVariable("/", "score", "43", true);
		// The second set overwrites the first value.
		assertEquals("43", fh.getFlashVariable("/", "score"));
		assertEquals("5", fh.getSupportedSwfVersion());
	}

	/** Unknown frames, labels, ref cons and variables are refused. */
	@Test public void refusals() throws Exception {
		// Each refusal's code is stored; a call that does not throw leaves 0 and fails the single
		// comparison at the end.
		int[] codes = new int[5];
		// Only frames 0 to 2 exist.
		try { fh.frameNumberToMovieTime(3); } catch (StdQTException e) { codes[0] = e.errorCode(); }
		try { fh.frameLabelToMovieTime(new QTPointer("outro\0".getBytes())); } catch (StdQTException e) { codes[1] = e.errorCode(); }
		try { fh.getRefConBounds(0); } catch (StdQTException e) { codes[2] = e.errorCode(); }
		try { fh.getFlashVariable("/", "none"); } catch (StdQTException e) { codes[3] = e.errorCode(); }
		// A zoom of 0 is refused.
		try { fh.setZoom((short) 0); } catch (StdQTException e) { codes[4] = e.errorCode(); }
		assertArrayEquals(new int[] { -50, -50, -50, -50, -50 }, codes);
	}
}
