/*
 * Chooses the canvas class for each kind of QuickTime content by operating system. isCurrentOS(4)
 * is true when os.name starts with "Mac OS X" and yields a QTJavaCocoaCanvas; every other system,
 * Windows and classic Mac OS included, gets a QTJavaAWTCanvas. All four overloads apply the same
 * test.
 */
package quicktime.app.view;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.sg.SGVideoChannel;

/** Makes the QTComponent that shows QuickTime content: a Cocoa canvas on Mac OS X, an AWT canvas elsewhere. */
public final class QTFactory {
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private QTFactory() {
	}

	public static QTComponent makeQTComponent(Movie movie) throws QTException {
		if (QTSession.isCurrentOS(4))
			return new QTJavaCocoaCanvas(movie);
		return new QTJavaAWTCanvas(movie);
	}

	public static QTComponent makeQTComponent(MovieController mc) throws QTException {
		if (QTSession.isCurrentOS(4))
			return new QTJavaCocoaCanvas(mc);
		return new QTJavaAWTCanvas(mc);
	}

	public static QTComponent makeQTComponent(GraphicsImporter gi) throws QTException {
		if (QTSession.isCurrentOS(4))
			return new QTJavaCocoaCanvas(gi);
		return new QTJavaAWTCanvas(gi);
	}

	public static QTComponent makeQTComponent(SGVideoChannel channel) throws QTException {
		if (QTSession.isCurrentOS(4))
			return new QTJavaCocoaCanvas(channel);
		return new QTJavaAWTCanvas(channel);
	}
}
