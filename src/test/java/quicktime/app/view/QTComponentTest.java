/*
 * Shows movies, controllers, images and sequence grabbers through QTFactory components placed in a
 * real Frame. The tests check best sizes, the port each one draws into, tasking and activity while
 * shown, hidden or removed, and key and mouse handling. A fresh Frame per test is disposed in
 * @After before the session closes.
 */
package quicktime.app.view;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.ActionFilter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.sg.SGChannel;
import quicktime.std.sg.SGDataProc;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTPointerRef;

/** The canvases in real Frames (run under xvfb-run where there is no display). */
public class QTComponentTest {
	private Frame frame = new Frame();

	@Before
	public void open() throws QTException {
		QTSession.open();
	}

	@After
	public void close() {
		frame.dispose();
		QTSession.close();
	}

	/**
	 * Polls up to 200 times at 10 ms, about 2 s, then asserts once more so a failure names what
	 * was awaited.
	 */
	static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 200 && !ok.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(what, ok.getAsBoolean());
	}

	/**
	 * Counts idle actions. Returning false leaves each action to the controller. The field is
	 * volatile because the test thread reads what tasking writes.
	 */
	static class Idles extends ActionFilter {
		volatile int idles;

		public boolean execute(MovieController mc, short action) {
			if (action == 1 /* mcActionIdle */)
				idles++;
			return false;
		}
	}

	/**
	 * The Frame's default BorderLayout puts the component in its centre, and pack sizes the Frame
	 * to the component's preferred size.
	 */
	private Component show(QTComponent qc) {
		Component c = qc.asComponent();
		frame.add(c);
		frame.pack();
		frame.setVisible(true);
		return c;
	}

	@Test
	public void showsAMovieWithItsControllerInAFrame() throws Exception {
		Movie movie = new Movie();
		movie.addTrack(160, 120, 0);
		MovieController mc = new MovieController(movie);
		Idles filter = new Idles();
		mc.setActionFilter(filter, true);
		QDRect b = mc.getBounds();
		QTComponent qc = QTFactory.makeQTComponent(mc);
		// A controller's best size is the controller's bounds.
		assertEquals(new Dimension(b.getWidth(), b.getHeight()), qc.getBestSize());

		Component c = show(qc);
		assertTrue(c instanceof QTJavaAWTCanvas);
		assertEquals(qc.getBestSize(), c.getSize());
		QDGraphics port = mc.getPort();
		// While shown, the controller draws into its window's port rather than the scratch GWorld.
		assertFalse("shown in its window's port", QDGraphics.scratch.equals(port));
		assertTrue(movie.getActive());
		waitFor("tasked", () -> filter.idles > 3);

		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
		assertEquals("the space bar plays", 1f, mc.getPlayRate(), 0f);
		// A QTException counts as not fitting yet, so waitFor keeps polling.
		BooleanSupplier fits = () -> {
			try {
				return mc.getBounds().getWidth() == c.getWidth();
			} catch (QTException e) {
				return false;
			}
		};
		waitFor("painted: the controller takes the canvas's bounds", fits);
		// The press is near the controller's bottom-left corner, 5 pixels in from each edge.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 5, b.getHeight() - 5, 1, false));
		assertEquals("a click on the play button stops", 0f, mc.getPlayRate(), 0f);

		// Hiding the canvas moves the controller to the scratch GWorld, makes the movie inactive
		// and stops tasking for the 100 ms observed.
		c.setVisible(false);
		assertEquals("hidden: the scratch GWorld", QDGraphics.scratch, mc.getPort());
		assertFalse(movie.getActive());
		int idles = filter.idles;
		Thread.sleep(100);
		assertEquals("no tasks while hidden", idles, filter.idles);
		// Shown again, the controller gets the same port back.
		c.setVisible(true);
		assertEquals(port, mc.getPort());
		waitFor("tasked again", () -> filter.idles > idles);

		// The centred canvas grows with the Frame, so its width becomes the best width + 40. The
		// controller must take that width when repainting.
		frame.setSize(frame.getWidth() + 40, frame.getHeight() + 30);
		frame.validate();
		c.repaint();
		waitFor("the controller takes the canvas's size when it repaints",
				() -> c.getWidth() == b.getWidth() + 40 && fits.getAsBoolean());

		// Disposing the Frame has the same effect as hiding the canvas.
		frame.dispose();
		assertEquals("left: the scratch GWorld", QDGraphics.scratch, mc.getPort());
		assertFalse(movie.getActive());
		int left = filter.idles;
		Thread.sleep(100);
		assertEquals("no tasks once left", left, filter.idles);
		qc.setMovieController(null);
		assertNull("the controller is cleared", qc.getMovieController());
	}

	@Test
	public void sizeIsTheContentsBoundsWithinLimitsAndAPlainMovieIsTaskedWhileShown() throws Exception {
		Movie movie = new Movie();
		movie.addTrack(160, 120, 0);
		QTComponent qc = QTFactory.makeQTComponent(movie);
		assertEquals(new Dimension(160, 120), qc.getBestSize());
		Component c = qc.asComponent();
		// With a maximum of 100×200 and a minimum of 10×130, the 160×120 bounds clamp to width
		// min(160, 100) = 100 and height max(120, 130) = 130.
		c.setMaximumSize(new Dimension(100, 200));
		c.setMinimumSize(new Dimension(10, 130));
		Movie other = new Movie();
		other.addTrack(160, 120, 0);
		qc.setMovie(other);
		assertEquals(new Dimension(100, 130), qc.getBestSize());
		assertEquals(new Dimension(100, 130), c.getPreferredSize());

		AtomicInteger draws = new AtomicInteger();
		// Counts each drawing of the movie, the measure of tasking for a movie shown without a
		// controller.
		other.setDrawingCompleteProc(1 /* movieDrawingCallAlways */, m -> {
			draws.incrementAndGet();
			return 0;
		});
		show(qc);
		assertFalse("shown in its window's port", QDGraphics.scratch.equals(other.getGWorld()));
		assertTrue(other.getActive());
		waitFor("the movie is tasked", () -> draws.get() > 20);
		c.setVisible(false);
		assertEquals(QDGraphics.scratch, other.getGWorld());
		assertFalse(other.getActive());
	}

	@Test
	public void showsAnImageAndTasksACaptureWhileShown() throws Exception {
		GraphicsImporter gi = new GraphicsImporter(new QTFile(GraphicsImporterDrawerTest.image("png", 30, 20).getPath()));
		QTComponent image = QTFactory.makeQTComponent(gi);
		SequenceGrabber sg = new SequenceGrabber();
		SGVideoChannel channel = new SGVideoChannel(sg);
		// The capture component is made with another channel, then given this 40×30 channel, which
		// must take the component's preferred width of 50.
		channel.setBounds(new QDRect(0, 0, 40, 30));
		int[] frames = { 0 };
		sg.setDataProc(new SGDataProc() {
			public int execute(SGChannel chan, QTPointerRef data, int offset, int refCon, int time, int writeType) {
				frames[0]++;
				return 0;
			}
		});
		sg.startPreview();
		// FlowLayout gives each component its preferred size, so the image stays at its 30×20
		// while the capture keeps 50×40.
		frame.setLayout(new FlowLayout());
		QTComponent capture = QTFactory.makeQTComponent(new SGVideoChannel(sg));
		capture.setSGChannel(channel);
		capture.asComponent().setPreferredSize(new Dimension(50, 40));
		frame.add(capture.asComponent());
		show(image);
		assertFalse(QDGraphics.scratch.equals(gi.getGWorld()));
		assertFalse(QDGraphics.scratch.equals(sg.getGWorld()));
		waitFor("the grabber is tasked", () -> frames[0] > 2);
		assertEquals("the canvas's channel takes its width", 50, channel.getBounds().getWidth());
		assertEquals(new Dimension(30, 20), image.asComponent().getSize());
		// Disposing the Frame returns both the importer and the grabber to the scratch GWorld.
		frame.dispose();
		assertEquals(QDGraphics.scratch, gi.getGWorld());
		assertEquals(QDGraphics.scratch, sg.getGWorld());
	}
}
