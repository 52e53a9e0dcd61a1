package quicktime.qd;

import quicktime.QTSession;
import quicktime.util.QTHandleRef;

/** The pixel map of a graphics port. */
public final class PixMap extends QTHandleRef {
	private static boolean apriori = QTSession.apriori();
	private final boolean offscreen;

	PixMap(int pm, Object owner, boolean offscreen) {
		super(pm, owner, false);
		// Set from IsPortOffscreen when the map is made; it is not read from the engine again.
		this.offscreen = offscreen;
	}

	public int getRowBytes() {
		// Read from the engine on each call.
		return GetPixRowBytes(_ID());
	}

	/** Whether it is the pixel map of an offscreen GWorld rather than of a window. */
	public boolean isOffscreen() {
		return offscreen;
	}

	private static native int GetPixRowBytes(int pm);
}
