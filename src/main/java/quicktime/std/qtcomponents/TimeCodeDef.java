/*
 * Packs a TimeCodeDef record into 16 bytes: three ints at 0, 4 and 8, and numFrames as one byte at
 * 12.
 */
package quicktime.std.qtcomponents;

import quicktime.util.QTByteObject;

/** TimeCodeDef: flags @0, fTimeScale @4, frameDuration @8, numFrames (byte) @12. */
public final class TimeCodeDef extends QTByteObject {
  public TimeCodeDef() {
    super(16);
  }

  public TimeCodeDef(int flags, int timeScale, int frameDuration, int numFrames) {
    this();
    setIntAt(0, flags);
    setIntAt(4, timeScale);
    setIntAt(8, frameDuration);
    // Only the low 8 bits are kept. getNumFrames masks with 0xFF, so 200 reads back as 200, not
    // -56.
    setByteAt(12, (byte) numFrames);
  }

  public int getFlags() { return getIntAt(0); }
  public int getTimeScale() { return getIntAt(4); }
  public int getFrameDuration() { return getIntAt(8); }
  public int getNumFrames() { return getByteAt(12) & 0xFF; }
}
