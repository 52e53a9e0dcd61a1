package quicktime.qd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A point. */
public final class QDPoint {
	private float x, y;

	public QDPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	private QDPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The point held in a structure in this machine's byte order: a size of 4 is a QuickDraw Point
	 * (v, h shorts), a size of -8 a point of two floats (x, y).
	 */
	public static QDPoint fromArray(byte[] data, int size) {
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		// A Point stores v before h, so h is read from offset 2 and v from offset 0. Every size
		// except -8 is read this way.
		return size == -8 ? new QDPoint(b.getFloat(0), b.getFloat(4)) : new QDPoint(b.getShort(2), b.getShort(0));
	}

	public int getX() {
		// Truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
		return (int) x;
	}

	public int getY() {
		return (int) y;
	}

	public float getXF() {
		return x;
	}

	public float getYF() {
		return y;
	}

	/** The point as QuickDraw passes it: v in the high 16 bits, h in the low. */
	public int getPoint() {
		// y goes to the high half and x is masked to 16 bits, so x=3, y=2 gives 0x00020003. A
		// negative x cannot spill into v.
		return (getY() << 16) | (getX() & 0xFFFF);
	}

	public String toString() {
		return getClass().getName() + "[x=" + x + ",y=" + y + "]";
	}
}
