package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.qtcomponents.ImageCompressionDialog;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTPointerRef;

/** A QuickDraw graphics port: an offscreen GWorld or the port of a window. */
public final class QDGraphics extends QTPointerRef {
	private static boolean apriori = QTSession.apriori();

	/** A small offscreen GWorld that content is given while it is not shown; it lasts as long as the process. */
	public static QDGraphics scratch = makeScratch();

	QDGraphics(int port, Object owner) {
		super(port, 0, owner);
	}

	/** A new GWorld of the given bounds, made as the compression dialog's settings ask. */
	public QDGraphics(ImageCompressionDialog d, QDRect bounds, int flags) throws QTException {
		this(newGWorld(d, bounds, flags), null);
	}

	private static int newGWorld(ImageCompressionDialog d, QDRect bounds, int flags) throws QTException {
		int[] gw = { 0 };
		// SCNewGWorld changes engine globals, so it runs under globalsLock like
		// NativeGraphics.getContext.
		synchronized (QTNative.globalsLock) {
			QDException.checkError(SCNewGWorld(QTObject.ID(d), gw, bounds.getRect(), flags));
		}
		return gw[0];
	}

	private static QDGraphics makeScratch() {
		int[] gw = { 0 };
		// A 1x1, 32-bit GWorld, owned by the class object rather than by any instance.
		NewGWorld(gw, (short) 32, new QDRect(0, 0, 1, 1).getRect(), 0, 0, 0);
		return new QDGraphics(gw[0], QDGraphics.class);
	}

	/** The GWorld the sequence grabber draws in. */
	public static QDGraphics fromSequenceGrabber(SequenceGrabber sg) throws StdQTException {
		int[] gw = { 0 }, gd = { 0 };
		StdQTException.checkError(SGGetGWorld(QTObject.ID(sg), gw, gd));
		// A zero GWorld gives null. A found one is owned by the sequence grabber.
		return gw[0] == 0 ? null : new QDGraphics(gw[0], sg);
	}

	/** The GWorld the graphics importer draws in. */
	public static QDGraphics fromGraphicsImporter(GraphicsImporter gi) throws StdQTException {
		int[] gw = { 0 }, gd = { 0 };
		StdQTException.checkError(GraphicsImportGetGWorld(QTObject.ID(gi), gw, gd));
		// A zero GWorld gives null. A found one is owned by the importer.
		return gw[0] == 0 ? null : new QDGraphics(gw[0], gi);
	}

	public PixMap getPixMap() {
		// The PixMap is owned by this port and records whether the port was offscreen at that
		// moment.
		return new PixMap(GetGWorldPixMap(_ID()), this, IsPortOffscreen(_ID()));
	}

	/** A copy of the port's clip region. */
	public Region getClip() throws QTException {
		// The engine writes the clip into a new region, so changing the region does not change the
		// port.
		Region r = new Region();
		GetPortClipRegion(_ID(), QTObject.ID(r));
		return r;
	}

	public void setClip(Region r) {
		SetPortClipRegion(_ID(), QTObject.ID(r));
	}

	/** Clips the port to its bounds. */
	public void clipRect() {
		// 8 bytes hold a QuickDraw Rect of four shorts; the port's bounds are read into it and
		// then set as the clip.
		byte[] r = new byte[8];
		GetPortBounds(_ID(), r);
		ClipRect(_ID(), r);
	}

	private static native short NewGWorld(int[] gw, short depth, byte[] bounds, int cTable, int device, int flags);
	private static native int SCNewGWorld(int dialog, int[] gw, byte[] bounds, int flags);
	private static native int SGGetGWorld(int sg, int[] gw, int[] gd);
	private static native int GraphicsImportGetGWorld(int gi, int[] gw, int[] gd);
	private static native int GetGWorldPixMap(int gw);
	private static native boolean IsPortOffscreen(int port);
	private static native void GetPortClipRegion(int port, int rgn);
	private static native void SetPortClipRegion(int port, int rgn);
	private static native void GetPortBounds(int port, byte[] rect);
	private static native void ClipRect(int port, byte[] rect);
}
