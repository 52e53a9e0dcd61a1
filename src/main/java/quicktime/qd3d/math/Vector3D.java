/*
 * A 12-byte value of three 32-bit floats, with x at offset 0, y at 4 and z at 8, read through
 * QTByteObject's float accessors.
 */
package quicktime.qd3d.math;

import quicktime.util.QTByteObject;

/** A QuickDraw 3D vector: x, y, z floats. */
public final class Vector3D extends QTByteObject {
  public static final int kNativeSize = 12;

  /**
   * The only constructor, so every vector is built with all three components given.
   */
  public Vector3D(float x, float y, float z) {
    super(kNativeSize);
    setFloatAt(0, x);
    setFloatAt(4, y);
    setFloatAt(8, z);
  }

  public float getX() { return getFloatAt(0); }

  public float getY() { return getFloatAt(4); }

  public float getZ() { return getFloatAt(8); }

  public String toString() {
    return getClass().getName() + "[x=" + getX() + ",y=" + getY() + ",z=" + getZ() + "]";
  }
}
