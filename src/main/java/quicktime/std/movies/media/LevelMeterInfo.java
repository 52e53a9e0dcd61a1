/*
 * Four-byte sound level reading: a short channel count at offset 0, then left and right levels as
 * single bytes at 2 and 3, each widened through QTUtils.UByte2Int. The package-private constructor
 * wraps a buffer such as the one MPEGMediaHandler fills natively.
 */
package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

public final class LevelMeterInfo extends QTByteObject {
  private static boolean apriori = QTSession.apriori();

  /** @declaredconstant kNativeSize - 4 */
	public static final int kNativeSize = 4; // 1 short, 2 bytes

  public LevelMeterInfo() {
    super(kNativeSize);
  }

  LevelMeterInfo(byte[] nd) {
    super(nd);
  }

  public int getNumChannels() {
    return getShortAt(0);
  }

  public int getLeftMeterLevel() {
    return QTUtils.UByte2Int(getByteAt(2));
  }

  public int getRightMeterLevel() {
    return QTUtils.UByte2Int(getByteAt(3));
  }

  public String toString() {
    return getClass().getName()+"[channels=" + getNumChannels() + ",leftLevel=" + getLeftMeterLevel() + ",rightLevel=" + getRightMeterLevel() + "]";
  }
}
