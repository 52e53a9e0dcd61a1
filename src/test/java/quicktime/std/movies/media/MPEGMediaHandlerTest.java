/*
 * Drives the audio controls of an MPEG media handler and reads each one back. It also checks the
 * -50 refusals for metering while it is off, for bass or treble out of range, and for a handler
 * wrapped around a sound media.
 */
package quicktime.std.movies.media;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;

public class MPEGMediaHandlerTest {
	private MPEGMediaHandler mh;

	@Before public void open() throws Exception {
		QTSession.open();
		// A new MPEG media in a 320x240 track at scale 90000, whose handler is cast to the MPEG
		// handler type.
		mh = (MPEGMediaHandler) new MPEGMedia(new Movie().addTrack(320, 240, 1), 90000).getHandler();
	}

	@After public void close() { QTSession.close(); }

	/** Balance, metering, equalizer bands and levels, bass and treble read back as set. */
	@Test public void audioControls() throws Exception {
		mh.setBalance(-0.5f);
		// Compared with a 0.01 tolerance rather than exactly.
		assertEquals(-0.5f, mh.getBalance(), 0.01f);
		mh.setSoundLevelMeteringEnabled(true);
		assertTrue(mh.getSoundLevelMeteringEnabled());
		// Only allowed once metering is on; the refusals test shows the -50 otherwise.
		LevelMeterInfo info = mh.getSoundLevelMeterInfo();
		assertEquals(2, info.getNumChannels());
		MediaEQSpectrumBands bands = new MediaEQSpectrumBands(3);
		bands.setFrequency(0, 100);
		bands.setFrequency(1, 1000);
		bands.setFrequency(2, 10000);
		mh.setSoundEqualizerBands(bands);
		MediaEQSpectrumBands back = mh.getSoundEqualizerBands(3);
		assertEquals(3, back.getCount());
		assertEquals(10000f, back.getFrequency(2), 0.01f);
		// Band levels read back as zero, since none were set.
		assertArrayEquals(new int[3], mh.getSoundEqualizerBandLevels(3));
		mh.setSoundBassAndTreble(-100, 200);
		assertArrayEquals(new int[] { -100, 200 }, mh.getSoundBassAndTreble());
		mh.setSoundLevelMeteringEnabled(false);
		assertFalse(mh.getSoundLevelMeteringEnabled());
	}

	/** Meters need metering on; bass and treble stay within -256..256; a handler answers only for its media. */
	@Test public void refusals() throws Exception {
		// Metering is off in a fresh handler.
		try { mh.getSoundLevelMeterInfo(); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		// 300 is outside -256..256.
		try { mh.setSoundBassAndTreble(300, 0); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		// Wraps a sound media's native handler, so calls made through this wrapper are refused.
		MPEGMediaHandler wrong = new MPEGMediaHandler(new SoundMedia(new Movie().addTrack(0, 0, 1), 600).getNativeMediaHandler(), this);
		try { wrong.setBalance(0); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
	}
}
