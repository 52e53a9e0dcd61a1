/*
 * Exercises the QuickTime bindings inside one session. Bytes put in a handle are copied back
 * through its pointer view and printed. A new movie with a 320 by 240 track is shown under its
 * controller and played at rate 1, and a blank 64 by 48 PNG in a temporary file is shown through a
 * graphics importer. After half a second the controller and image bounds are printed and both
 * frames are disposed.
 */
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import quicktime.QTSession;
import quicktime.app.view.QTComponent;
import quicktime.app.view.QTFactory;
import quicktime.io.QTFile;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.util.QTHandle;
import quicktime.util.QTPointerRef;

/**
 * Opens a QuickTime session, fills a handle and reads it back through a pointer view, shows a movie
 * with its controller and an image file, each in a Frame, and closes the session.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		QTSession.open();
		try {
			QTHandle handle = new QTHandle("Hello, QuickTime".getBytes());
			QTPointerRef view = handle.toQTPointer();
			byte[] back = new byte[view.getSize()];
			view.copyToArray(0, back, 0, back.length);
			System.out.println("handle of " + handle.getSize() + " bytes reads back: " + new String(back));

			Movie movie = new Movie();
			movie.addTrack(320, 240, 1f);
			MovieController mc = new MovieController(movie);
			Frame movieFrame = show("Movie", QTFactory.makeQTComponent(mc));
			mc.play(1f);

			File png = File.createTempFile("example", ".png");
			png.deleteOnExit();
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
			GraphicsImporter image = new GraphicsImporter(new QTFile(png.getPath()));
			Frame imageFrame = show("Image", QTFactory.makeQTComponent(image));

			Thread.sleep(500);
			System.out.println("controller at " + mc.getBounds() + ", playing at " + mc.getPlayRate());
			System.out.println("image " + image.getNaturalBounds() + " drawn at " + image.getBoundsRect());
			movieFrame.dispose();
			imageFrame.dispose();
		} finally {
			// Runs even when a step above throws, so the session opened before the try is closed.
			QTSession.close();
		}
	}

	/**
	 * Puts the component's AWT form in a new titled Frame, sizes it, shows it, and returns it so
	 * the caller can dispose it.
	 */
	static Frame show(String title, QTComponent component) {
		Frame f = new Frame(title);
		f.add(component.asComponent());
		f.pack();
		f.setVisible(true);
		return f;
	}
}
