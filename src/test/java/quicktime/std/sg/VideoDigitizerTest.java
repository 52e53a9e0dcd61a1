package quicktime.std.sg;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;

public class VideoDigitizerTest {
	@Before
	public void setUp() throws Exception { QTSession.open(); }

	@After
	public void tearDown() { QTSession.close(); }

	/** The video channel's digitizer keeps its input, standard, clip and reports them in its info. */
	@Test
	public void digitizerOfVideoChannel() throws Exception {
		VideoDigitizer vd = new SGVideoChannel(new SequenceGrabber()).getDigitizerComponent();
		// Two inputs, numbered 0 and 1.
		assertEquals(2, vd.getNumberOfInputs()); // numbered from 0
		vd.setInput(1);
		assertEquals(1, vd.getInput());
		assertEquals(1 /* sVideoIn */, vd.getInputFormat(1));
		vd.setInputStandard(1 /* palIn */);
		Region clip = new Region(new QDRect(0, 0, 10, 10));
		vd.setClipRgn(clip);
		vd.setClipState(true);
		assertTrue(vd.getClipState());
		DigitizerInfo info = vd.getDigitizerInfo();
		// The flags follow the chosen standard and input format, plus colour.
		assertEquals(0x2 | 0x200 | 0x1000, info.getInputCurrentFlags()); // PAL, S-video, colour
		assertEquals(0x200, info.getOutputCurrentFlags() & 0x200);      // clipping with a mask
		assertEquals(640, info.getMaxDestWidth());
		// Clearing the clip region also clears the mask clipping flag.
		vd.clearClipRgn(clip);
		assertEquals(0, vd.getDigitizerInfo().getOutputCurrentFlags() & 0x200);
	}

	/** Inputs and standards the digitizer lacks are refused with paramErr. */
	@Test
	public void refusesUnknownInputAndStandard() throws Exception {
		VideoDigitizer vd = new VideoDigitizer();
		try {
			// Only inputs 0 and 1 exist.
			vd.setInput(3);
			fail();
		} catch (StdQTException e) {
			assertEquals(-50, e.errorCode());
		}
		try {
			vd.setInputStandard(4);
			fail();
		} catch (StdQTException e) {
			assertEquals(-50, e.errorCode());
		}
		// A refused setInput leaves the input unchanged.
		assertEquals(0, vd.getInput());
	}
}
