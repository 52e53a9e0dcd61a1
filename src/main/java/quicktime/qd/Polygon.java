package quicktime.qd;

import quicktime.util.QTHandleRef;

/** A QuickDraw polygon (a handle); disposed through QTObjectManagement (KillPoly). */
public final class Polygon extends QTHandleRef {
	/**
	 * A private constructor, so no Polygon is made outside this class.
	 */
	private Polygon(int poly, Object owner) {
		super(poly, owner, false);
	}
}
