/*
 * Stores an SCTemporalSettings record in 12 bytes. temporalQuality and keyFrameRate are plain
 * ints, and frameRate is a 16.16 Fixed value at offset 4.
 */
package quicktime.std.qtcomponents;

import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

/** SCTemporalSettings: temporalQuality @0, frameRate (Fixed) @4, keyFrameRate @8. */
public final class TemporalSettings extends QTByteObject {
  TemporalSettings() {
    super(12);
  }

  public TemporalSettings(int temporalQuality, float frameRate, int keyFrameRate) {
    this();
    setIntAt(0, temporalQuality);
    // X2Fix turns the float into Fixed, so a rate such as 29.97 is kept only to 1/65536.
    // getFrameRate converts it back with Fix2X.
    setIntAt(4, QTUtils.X2Fix(frameRate));
    setIntAt(8, keyFrameRate);
  }

  public int getTemporalQuality() { return getIntAt(0); }
  public float getFrameRate() { return QTUtils.Fix2X(getIntAt(4)); }
  public int getKeyFrameRate() { return getIntAt(8); }
}
