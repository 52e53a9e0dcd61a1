package quicktime.qd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A QuickDraw rectangle. It keeps the Rect record itself (top, left, bottom, right as shorts in this
 * machine's byte order) so that the engine can read and write it through getRect().
 */
public final class QDRect {
	/**
	 * The Rect record: top at 0, left at 2, bottom at 4, right at 6, each a short in native byte
	 * order. getRect and getBytes return this array itself, so what the engine writes into it
	 * shows here.
	 */
	private final byte[] rect = new byte[8];

	public QDRect() {
	}

	/**
	 * (x, y) is the top-left corner. For example, (10, 20, 30, 40) stores top 20, left 10, bottom
	 * 60 and right 40.
	 */
	public QDRect(int x, int y, int width, int height) {
		set(y, x, y + height, x + width);
	}

	/** The rectangle whose Rect record starts at offset in the array. */
	public static QDRect fromArray(byte[] array, int offset) {
		QDRect r = new QDRect();
		// Throws if fewer than 8 bytes follow offset in array.
		System.arraycopy(array, offset, r.rect, 0, 8);
		return r;
	}

	private ByteBuffer buffer() {
		return ByteBuffer.wrap(rect).order(ByteOrder.nativeOrder());
	}

	private void set(int top, int left, int bottom, int right) {
		// Each value is cast to short, so anything outside -32768..32767 wraps.
		buffer().putShort(0, (short) top).putShort(2, (short) left).putShort(4, (short) bottom).putShort(6, (short) right);
	}

	/** The Rect record itself. */
	public byte[] getRect() {
		return rect;
	}

	public byte[] getBytes() {
		return rect;
	}

	public int getX() {
		return buffer().getShort(2);
	}

	public int getY() {
		return buffer().getShort(0);
	}

	public int getRight() {
		return buffer().getShort(6);
	}

	public int getBottom() {
		return buffer().getShort(4);
	}

	public int getWidth() {
		return getRight() - getX();
	}

	public int getHeight() {
		return getBottom() - getY();
	}

	public float getWidthF() {
		return getWidth();
	}

	public float getHeightF() {
		return getHeight();
	}

	/** Moves the rectangle to x, keeping its width. */
	public void setX(int x) {
		set(getY(), x, getBottom(), x + getWidth());
	}

	/** Moves the rectangle to y, keeping its height. */
	public void setY(int y) {
		set(y, getX(), y + getHeight(), getRight());
	}

	public String toString() {
		return getClass().getName() + "[x=" + getX() + ",y=" + getY() + ",width=" + getWidth() + ",height=" + getHeight() + "]";
	}
}
