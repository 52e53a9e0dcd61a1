package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandleRef;

/** A QuickTime atom container: a handle holding QT atoms. */
public final class AtomContainer extends QTHandleRef {
	private static boolean apriori = QTSession.apriori();

	AtomContainer(int handle, Object owner, boolean lock) {
		super(handle, owner, lock);
	}

	/** An atom container holding the bytes of a handle (a copy the container owns). */
	public static AtomContainer fromQTHandle(QTHandleRef h) throws QTException {
		// The handle's bytes are read into an array that PtrToHand copies into a new handle. Later
		// changes to h do not reach the container.
		byte[] b = h.getBytes();
		int[] ac = { 0 };
		// The length is the whole array's, so every byte of the handle is copied.
		StdQTException.checkError(PtrToHand(b, ac, b.length));
		return new AtomContainer(ac[0], null, false);
	}

	/** The settings of a movie exporter. */
	public static AtomContainer fromMovieExporter(MovieExporter exporter) throws StdQTException {
		int[] ac = { 0 };
		StdQTException.checkError(MovieExportGetSettingsAsAtomContainer(QTObject.ID(exporter), ac));
		// The exporter's settings are wrapped with a null owner and no lock.
		return new AtomContainer(ac[0], null, false);
	}

	private static native int PtrToHand(byte[] src, int[] h, int size);
	private static native int MovieExportGetSettingsAsAtomContainer(int exporter, int[] ac);
}
