/*
 * Creates a native sprite world from a destination graphics world, a sprite layer, a background
 * colour and a background, and wraps its id with no owner. allocate hands NewSpriteWorld an
 * out-array whose one slot receives the new world's id. A non-zero status throws StdQTException
 * before the constructor finishes.
 */
package quicktime.std.anim;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTException;

/** A sprite world: sprites composited over a background into a destination graphics world. */
public final class SpriteWorld extends QTObject {
	private static boolean apriori = QTSession.apriori();

	public SpriteWorld(QDGraphics port, QDGraphics spriteLayer, QDColor backgroundColor, QDGraphics background) throws QTException {
		super(allocate(port, spriteLayer, backgroundColor, background), null);
	}

	private static int allocate(QDGraphics port, QDGraphics spriteLayer, QDColor backgroundColor, QDGraphics background) throws QTException {
		int[] world = { 0 };
		// A null colour is passed as a null array rather than as a colour record.
		StdQTException.checkError(NewSpriteWorld(world, QTObject.ID(port), QTObject.ID(spriteLayer),
				backgroundColor == null ? null : backgroundColor.getRGBColor(), QTObject.ID(background)));
		return world[0];
	}

	private static native short NewSpriteWorld(int[] world, int destination, int spriteLayer, byte[] backgroundColor, int background);
}
