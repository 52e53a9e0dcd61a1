package quicktime.std.sg;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.UserData;
import quicktime.util.QTHandle;
import quicktime.util.QTPointer;
import quicktime.util.QTPointerRef;

public class SequenceGrabberTest {
	private final List<Integer> frames = new ArrayList<Integer>();
	private final List<Object> calls = new ArrayList<Object>(); // channel, "offset@time" of each frame
	private int answer;
	private SequenceGrabber sg;
	private SGVideoChannel video;

	@Before
	public void setUp() throws Exception {
		QTSession.open();
		sg = new SequenceGrabber();
		video = new SGVideoChannel(sg);
		// Each frame is 16 × 8 pixels of 4 bytes, which is 512 bytes.
		video.setBounds(new QDRect(0, 0, 16, 8));
		sg.setDataProc(new SGDataProc() {
			public int execute(SGChannel chan, QTPointerRef data, int offset, int chRefCon, int time, int writeType) {
				frames.add(data.getSize());
				calls.addAll(Arrays.asList(chan, offset + "@" + time));
				// A nonzero answer becomes the error of the idle that delivered the frame.
				return answer;
			}
		});
	}

	@After
	public void tearDown() {
		QTSession.close();
	}

	/** Records frames of the channel's bounds to a file until the maximum record time. */
	@Test
	public void recordsUntilMaximumTime() throws Exception {
		File out = File.createTempFile("grab", ".mov");
		out.deleteOnExit();
		sg.setDataOutput(new QTFile(out.getPath()), 1 /* seqGrabToDisk */);
		sg.setMaximumRecordTime(6); // ticks: three frames
		// The remaining storage matches the record time: 6 / 2 × 512 = 1536 bytes, three frames.
		assertEquals(6 * 16 * 8 * 4 / 2, sg.getStorageSpaceRemaining());
		assertTrue(sg.getIndChannel(1) instanceof SGVideoChannel);
		sg.prepare(false, true);
		sg.startRecord();
		assertTrue(sg.isRecordMode());
		// Each idleMore grabs one frame. The third reaches the maximum time and returns false.
		assertTrue(sg.idleMore());
		assertTrue(sg.idleMore());
		assertFalse(sg.idleMore()); // -9401: grabTimeComplete
		assertEquals(0, sg.getTimeRemaining());
		sg.stop();
		assertFalse(sg.isRecordMode());
		// Offsets grow by one frame's 512 bytes, and times grow by 20 per frame.
		assertEquals(Arrays.asList(video, "0@0", video, "512@20", video, "1024@40"), calls);
		assertEquals(Integer.valueOf(16 * 8 * 4), frames.get(0));
		assertEquals(3 * 16 * 8 * 4, out.length());
		assertEquals(out.getAbsolutePath(), sg.getDataOutputFile().getAbsolutePath());
		Movie movie = sg.getMovie();
		assertEquals(1, movie.getTrackCount());
		// The duration is scaled to 600 units: three frames at 30 per second give 60.
		assertEquals(3 * 600 / 30, movie.getDuration() * 600 / movie.getTimeScale());
		Pict pict = sg.grabPict(new QDRect(3, 4, 12, 5), 16, 0);
		// 16-bit depth gives 2 bytes per pixel: a 10-byte header plus 12 × 2 × 5 = 130.
		assertEquals(10 + 12 * 2 * 5, pict.getSize());
		short[] frame = new short[5]; // picSize, then picFrame in this machine's byte order
		pict.copyToArray(0, frame, 0, 5);
		// picFrame is top, left, bottom, right: 4, 3, 4 + 5, 3 + 12.
		assertArrayEquals(new short[] { 10 + 12 * 2 * 5, 4, 3, 9, 15 }, frame);
	}

	/** Paused, idle grabs nothing and the clock stands; preview knows no record time limit. */
	@Test
	public void pauseAndPreview() throws Exception {
		// A limit of 2 would end recording after one frame; preview ignores it, so both idles
		// below succeed.
		sg.setMaximumRecordTime(2);
		SGSoundChannel sound = new SGSoundChannel(sg);
		sg.startPreview();
		assertTrue(sg.isPreviewMode());
		sg.pause(1);
		assertEquals(1, sg.getPause());
		sg.idle();
		assertEquals(0, frames.size());
		sg.pause(0);
		assertTrue(sg.idleMore());
		assertTrue(sg.idleMore());
		// In preview nothing is written, so every offset stays 0.
		assertEquals(Arrays.asList(video, "0@0", sound, "0@0", video, "0@20", sound, "0@20"), calls); // each frame with its channel
	}

	/** An error from the data procedure is the error of the idle; a disposed channel sends no frames. */
	@Test
	public void dataProcErrorAndDisposedChannel() throws Exception {
		sg.startRecord();
		// The error answer is set only after recording starts, so the first idle delivers one
		// frame and fails.
		answer = -108;
		try {
			sg.idle();
			fail();
		} catch (StdQTException e) {
			assertEquals(-108, e.errorCode());
		}
		sg.disposeChannel(video);
		sg.idle();
		// The one frame counted is the one from the failed idle; the idle after disposal delivers
		// none.
		assertEquals(1, frames.size());
		try {
			sg.getIndChannel(1);
			fail();
		} catch (StdQTException e) {
			assertEquals(-50, e.errorCode());
		}
	}

	/** Recording to a handle data ref appends the frames to the handle, to a URL data ref writes its file; extended movie data lands after what an output's handle holds. */
	@Test
	public void recordsToHandleDataRef() throws Exception {
		QTHandle data = new QTHandle(0, true);
		sg.setDataRef(new DataRef(data), 0);
		assertEquals(1752065132 /* 'hndl' */, sg.getDataRef().getType());
		sg.startRecord();
		sg.idle();
		sg.idle();
		assertEquals(2 * 16 * 8 * 4, data.getSize());

		File file = File.createTempFile("grab", ".raw");
		// The file is deleted first so that recording to the URL creates it.
		file.delete();
		file.deleteOnExit();
		sg.setDataRef(new DataRef("file://" + file.getPath()), 0);
		sg.startRecord();
		sg.idle();
		sg.stop();
		assertEquals(16 * 8 * 4, file.length());

		QTHandle outData = new QTHandle(new byte[] { 9 });
		SGOutput out = sg.newOutput(new DataRef(outData), 0);
		QTPointer extended = new QTPointer(new byte[] { 1, 2, 3, 4, 5, 6, 7 });
		sg.writeExtendedMovieData(video, QTObject.ID(extended), 7, 0, out);
		// The extended data is appended after the handle's existing byte 9.
		assertArrayEquals(new byte[] { 9, 1, 2, 3, 4, 5, 6, 7 }, outData.getBytes());
	}

	/** Settings bring back the maximum record time and the channels' bounds. */
	@Test
	public void settingsRestore() throws Exception {
		sg.setMaximumRecordTime(120);
		UserData settings = sg.getSettings();
		sg.setMaximumRecordTime(0);
		// Both values are changed after saving the settings, so the restore is what brings them
		// back.
		video.setBounds(new QDRect(0, 0, 2, 2));
		sg.setSettings(settings);
		assertEquals(120, sg.getMaximumRecordTime());
		assertEquals(16, video.getBounds().getWidth());
	}
}
