package quicktime.std.anim;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.util.RawEncodedImage;

/** A sprite of a sprite world: an image, drawn with a matrix in a layer. */
public final class Sprite extends QTObject {
	private static boolean apriori = QTSession.apriori();

	/**
	 * Held, not copied, so that getImageDataSize can read the size from it without a sprite call.
	 */
	private final ImageDescription description;

	public Sprite(SpriteWorld world, ImageDescription description, RawEncodedImage imageData, Matrix matrix, boolean visible, int layer) throws QTException {
		// The world is passed as the sprite's owner.
		super(allocate(world, description, imageData, matrix, visible, layer), world);
		this.description = description;
	}

	private static int allocate(SpriteWorld world, ImageDescription description, RawEncodedImage imageData, Matrix matrix, boolean visible, int layer) throws QTException {
		// A one-element out-parameter that NewSprite fills. checkError throws before a zero id
		// could be returned.
		int[] sprite = { 0 };
		StdQTException.checkError(NewSprite(sprite, QTObject.ID(world), QTObject.ID(description), QTObject.ID(imageData),
				matrix == null ? null : matrix.getBytes(), (byte) (visible ? 1 : 0), (short) layer));
		return sprite[0];
	}

	/** The size of the sprite's image data, as its image description gives it. */
	public int getImageDataSize() throws StdQTException {
		return description.getDataSize();
	}

	private static native short NewSprite(int[] sprite, int world, int description, int imageData, byte[] matrix, byte visible, short layer);
}
