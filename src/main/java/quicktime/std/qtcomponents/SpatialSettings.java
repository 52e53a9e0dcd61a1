/*
 * Packs an SCSpatialSettings record into 14 bytes: two ints, a short depth at 8 and an int at 10.
 * Each getter reads back from the offset its setter used.
 */
package quicktime.std.qtcomponents;

import quicktime.util.QTByteObject;

/** SCSpatialSettings: codecType @0, codec @4, depth (short) @8, spatialQuality @10. */
public final class SpatialSettings extends QTByteObject {
  SpatialSettings() {
    // 14 bytes is 4 + 4 + 2 + 4, so spatialQuality at offset 10 ends at the last byte.
    super(14);
  }

  public SpatialSettings(int codecType, int codec, int depth, int spatialQuality) {
    this();
    setIntAt(0, codecType);
    setIntAt(4, codec);
    // Depth keeps only 16 bits. A depth of 32 reads back as 32, but 40000 would read back as
    // -25536.
    setShortAt(8, (short) depth);
    setIntAt(10, spatialQuality);
  }

  public int getCodecType() { return getIntAt(0); }
  public int getCodec() { return getIntAt(4); }
  public int getDepth() { return getShortAt(8); }
  public int getSpatialQuality() { return getIntAt(10); }
}
