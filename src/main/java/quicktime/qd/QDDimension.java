/*
 * Holds a width and a height, both fixed by the constructor.
 */
package quicktime.qd;

/** A width and a height. */
public final class QDDimension {
	private final int width, height;

	public QDDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
