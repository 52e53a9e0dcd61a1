package quicktime.qd;

import java.awt.Component;
import java.awt.Point;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;

/**
 * The engine's graphics context of a displayed AWT component: the port of its window (on Windows
 * through the JAWT drawing surface that WinNativeHelper hands out) and the component's place in it.
 */
public final class NativeGraphics extends QTObject {
	private static boolean apriori = QTSession.apriori();

	private NativeGraphics(int context) {
		super(context, null);
	}

	public static NativeGraphics getContext(Component c) throws QTException {
		int[] context = { 0 };
		int err;
		// NewContext changes engine globals, so it runs under globalsLock. Its error is checked
		// after the lock is released.
		synchronized (QTNative.globalsLock) {
			// The flag is true only on Windows (isCurrentOS(2)).
			err = NewContext(c, QTSession.isCurrentOS(2), context);
		}
		// Any nonzero code becomes an exception that names the component and the code.
		if (err != 0)
			throw new NativeGraphicsException("No native graphics for " + c + ": " + err);
		return new NativeGraphics(context[0]);
	}

	/** The port the component draws in. */
	public QDGraphics getGWorld() throws NativeGraphicsException {
		int[] port = { 0 };
		check(GetContextPort(_ID(), port));
		// The port is owned by this context.
		return new QDGraphics(port[0], this);
	}

	/** The component's location in its port. */
	public Point getLocation() throws NativeGraphicsException {
		int[] xy = new int[2];
		check(GetContextLocation(_ID(), xy));
		// The engine writes x at index 0 and y at index 1.
		return new Point(xy[0], xy[1]);
	}

	private void check(int err) throws NativeGraphicsException {
		if (err != 0)
			throw new NativeGraphicsException("Native graphics " + this + ": " + err);
	}

	protected void _dispose() {
		DisposeContext(_ID());
	}

	private static native int NewContext(Component c, boolean win, int[] context);
	private static native int GetContextPort(int context, int[] port);
	private static native int GetContextLocation(int context, int[] xy);
	private static native void DisposeContext(int context);
}
