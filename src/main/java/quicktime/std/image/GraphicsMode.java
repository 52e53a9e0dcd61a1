package quicktime.std.image;

import quicktime.qd.QDColor;

/** A QuickDraw transfer mode (e.g. ditherCopy 64) and the colour that blend and transparent modes use. */
public final class GraphicsMode {
	private final int mode;
	/**
	 * May be null, but setGraphicsMode then throws NullPointerException.
	 */
	private final QDColor opColor;

	public GraphicsMode(int mode, QDColor opColor) {
		this.mode = mode;
		this.opColor = opColor;
	}

	public int getMode() {
		return mode;
	}

	public QDColor getColor() {
		return opColor;
	}

	public String toString() {
		return getClass().getName() + "[mode=" + mode + ",color=" + opColor + "]";
	}
}
