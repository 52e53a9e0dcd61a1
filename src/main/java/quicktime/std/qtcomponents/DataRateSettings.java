/*
 * Keeps an SCDataRateSettings record in a 16-byte buffer. The public constructor writes its four
 * ints at offsets 0, 4, 8 and 12, and each getter reads its int back from the same offset.
 */
package quicktime.std.qtcomponents;

import quicktime.util.QTByteObject;

/** SCDataRateSettings: dataRate (bytes/s) @0, frameDuration (ms) @4, minSpatialQuality @8, minTemporalQuality @12. */
public final class DataRateSettings extends QTByteObject {
  DataRateSettings() {
    // There are four 4-byte ints, and the last one, at offset 12, ends exactly at byte 16.
    super(16);
  }

  public DataRateSettings(int dataRate, int frameDuration, int minSpatialQuality, int minTemporalQuality) {
    this();
    setIntAt(0, dataRate);
    setIntAt(4, frameDuration);
    setIntAt(8, minSpatialQuality);
    setIntAt(12, minTemporalQuality);
  }

  public int getDataRate() { return getIntAt(0); }
  public int getFrameDuration() { return getIntAt(4); }
  public int getMinSpatialQuality() { return getIntAt(8); }
  public int getMinTemporalQuality() { return getIntAt(12); }
}
