package quicktime.qd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A colour; the engine holds it as an RGBColor, three unsigned 16-bit components. */
public final class QDColor {
	private final float red, green, blue;

	public QDColor(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/** The colour held in a structure in this machine's byte order: a size of 6 is an RGBColor. */
	public static QDColor fromArray(byte[] rgbColor, int size) {
		ByteBuffer b = ByteBuffer.wrap(rgbColor).order(ByteOrder.nativeOrder());
		// Each unsigned short is scaled to 0..1: 0xFFFF gives 1.0, and 0x8000 gives about 0.5.
		return new QDColor((b.getShort(0) & 0xFFFF) / 65535f, (b.getShort(2) & 0xFFFF) / 65535f, (b.getShort(4) & 0xFFFF) / 65535f);
	}

	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

	/** The RGBColor record: red, green, blue as unsigned shorts in this machine's byte order. */
	public byte[] getRGBColor() {
		byte[] rgb = new byte[6];
		// Rounded to 0..65535. For example, 0.5 gives 32768, stored as the short -32768 and read
		// back unsigned by fromArray.
		ByteBuffer.wrap(rgb).order(ByteOrder.nativeOrder()).putShort((short) Math.round(red * 65535)).putShort((short) Math.round(green * 65535)).putShort((short) Math.round(blue * 65535));
		return rgb;
	}

	public byte[] getBytes() {
		return getRGBColor();
	}

	public String toString() {
		return getClass().getName() + "[red=" + red + ",green=" + green + ",blue=" + blue + "]";
	}
}
