package quicktime.app.view;

import quicktime.QTSession;
import quicktime.qd.NativeGraphics;

/** The engine's side of an AWT canvas on Windows: releases the drawing surface and port of its context. */
final class QTJavaJNIAWTCanvas {
	/**
	 * Loads the library before RemoveNewContext can be called.
	 */
	private static boolean apriori = QTSession.apriori();

	private QTJavaJNIAWTCanvas() {
	}

	static native void RemoveNewContext(NativeGraphics ng);
}
