package quicktime.std.image;

import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

/** A QuickTime MatrixRecord: 3x3, rows {a b u} {c d v} {tx ty w}; Fixed but u, v, w (Fract). */
public final class Matrix extends QTByteObject {
	public static final int kNativeSize = 36;

	/** The identity matrix. */
	public Matrix() {
		super(kNativeSize);
		// Fixed 16.16, so 0x10000 is 1.0: a at 0 and d at 16.
		setIntAt(0, 0x10000);
		setIntAt(16, 0x10000);
		// w at 32 is a Fract (2.30), so 0x40000000 is 1.0.
		setIntAt(32, 0x40000000);
	}

	public float getSx() { return QTUtils.Fix2X(getIntAt(0)); }
	public float getSy() { return QTUtils.Fix2X(getIntAt(16)); }
	/**
	 * tx is at 24 and ty at 28, both Fixed 16.16.
	 */
	public float getTx() { return QTUtils.Fix2X(getIntAt(24)); }
	public float getTy() { return QTUtils.Fix2X(getIntAt(28)); }
	public void setSx(float v) { setIntAt(0, QTUtils.X2Fix(v)); }
	public void setSy(float v) { setIntAt(16, QTUtils.X2Fix(v)); }
	public void setTx(float v) { setIntAt(24, QTUtils.X2Fix(v)); }
	public void setTy(float v) { setIntAt(28, QTUtils.X2Fix(v)); }
}
