/*
 * Packs the start and end value of an animation tween of one chosen kind into a single byte
 * buffer, and keeps a numeric type code for that kind. Each constructor first asks allocSize for
 * twice the native size of one value and hands that size to the QTByteObject parent. It then
 * records its code, writes the start value at offset 0 and writes the end value right after the
 * first half. getType exposes the recorded code. An unknown code makes allocSize throw QTException
 * before the buffer exists.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDColor;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.image.Matrix;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

public final class TweenData extends QTByteObject
{
  /**
   * Set once when the class initializes, so QTSession.apriori() runs before any constructor here.
   */
  private static boolean apriori = QTSession.apriori();

  public static final int kQDPointNativeSize = 4;
  public static final int kQDRectNativeSize = 8;
  public static final int kRGBNativeSize = 6;
  /**
   * Ten bytes per half: a 4-byte int mode followed by a 6-byte color, as the type 9 constructor
   * lays them out.
   */
  public static final int kModifierTrackGraphicsModeNativeSize = 10;
  public static final int kMatrixNativeSize = 9*4;
  public static final int kFixedPointNativeSize = 2*4;
  public static final int kQTFloatDoubleNativeSize = 2*4;

  private int type;

  /**
   * short tween (type 1)
   */
  public TweenData(short start, short end)
    throws QTException
  {
    super( allocSize(1) );
    type = 1;
    setShortAt(0, start);
    setShortAt(2, end);
  }

  /**
   * int tween (type 2)
   */
  public TweenData(int start, int end)
    throws QTException
  {
    super( allocSize(2) );
    type = 2;
    setIntAt(0, start);
    setIntAt(4, end);
  }

  /**
   * fixed point (type 3) and float (type 10) tween
   */
  public TweenData(int type, float start, float end)
    throws QTException
  {
    // allocSize runs first, so an unsupported code throws before the switch; codes 3 and 10 both
    // give 4 bytes per value, 8 in all.
    super( allocSize(type) );
    this.type = type;
    switch (this.type) {
      // Code 3 stores each float as the int that QTUtils.X2Fix returns; code 10 stores the float
      // itself.
      case 3:
        setIntAt(0, QTUtils.X2Fix(start));
        setIntAt(4, QTUtils.X2Fix(end));
        break;
      case 10:
        setFloatAt(0, start);
        setFloatAt(4, end);
        break;
    }
  }

  /**
   * double tween (type 11)
   */
  public TweenData(double start, double end)
    throws QTException
  {
    super( allocSize(11) );
    type = 11;
    setDoubleAt(0, start);
    setDoubleAt(8, end);
  }

  /**
   * QDPoint tween (type 4)
   */
  public TweenData(QDPoint start, QDPoint end)
    throws QTException
  {
    super( allocSize(4) );
    type = 4;
    setIntAt(0, start.getPoint());
    setIntAt(4, end.getPoint());
  }

  /**
   * QDRect tween (type 5)
   */
  public TweenData(QDRect start, QDRect end)
    throws QTException
  {
    super( allocSize(5) );
    type = 5;
    // A rect takes two points' worth of bytes, 8, so the end rect starts at offset 8 of the
    // 16-byte buffer.
    setBytesAt(0, 2 * kQDPointNativeSize, start.getBytes(), 0);
    setBytesAt(2 * kQDPointNativeSize, 2 * kQDPointNativeSize, end.getBytes(), 0);
  }

  /**
   * Matrix tween (type 7)
   */
  public TweenData(Matrix start, Matrix end)
    throws QTException
  {
    super( allocSize(7) );
    type = 7;
    setBytesAt(0, kMatrixNativeSize, start.getBytes(), 0);
    setBytesAt(kMatrixNativeSize, kMatrixNativeSize, end.getBytes(), 0);
  }

  /**
   * RGB tween (type 8)
   */
  public TweenData(QDColor start, QDColor end)
    throws QTException
  {
    super( allocSize(8) );
    type = 8;
    setBytesAt(0, kRGBNativeSize, start.getBytes(), 0);
    setBytesAt(kRGBNativeSize, kRGBNativeSize, end.getBytes(), 0);
  }

  /**
   * graphics mode with RGB color tween (type 9)
   */
  public TweenData(QDColor start, QDColor end, int mode)
    throws QTException
  {
    super( allocSize(9) );
    type = 9;
    // Layout of the 20 bytes: mode at 0-3, start color at 4-9, mode again at 10-13, end color at
    // 14-19, so both halves carry the same mode.
    setIntAt(0, mode /* transfer mode */);
    setBytesAt(4, kRGBNativeSize, start.getBytes(), 0);
    setIntAt(kRGBNativeSize + 4, mode);
    setBytesAt(kRGBNativeSize + 8, kRGBNativeSize, end.getBytes(), 0);
  }

  /**
   * Sound volume/balance tween (type 12)
   */
  public TweenData(float startVolume, float startBalance, float endVolume, float endBalance)
    throws QTException
  {
    super( allocSize(12) );
    type = 12;
    setFloatAt(0, startVolume);
    setFloatAt(4, startBalance);
    setFloatAt(8, endVolume);
    setFloatAt(12, endBalance);
  }

  /**
   * the tween type
   */
  public int getType() {
    return type;
  }

  // byte count holding both the start and the end value of the given tween type
  private static int allocSize(int type)
    throws QTException
  {
    int size = 0;

    switch (type) {
    case 1:
      size = 2;
      break;
    case 2:
    case 3:
    case 10:
      size = 4;
      break;
    case 4:
      size = kQDPointNativeSize;
      break;
    case 5:
      size = kQDRectNativeSize;
      break;
    case 8:
      size = kRGBNativeSize;
      break;
    case 7:
      size = kMatrixNativeSize;
      break;
    case 9:
      size = kModifierTrackGraphicsModeNativeSize;
      break;
    case 11:
      size = kQTFloatDoubleNativeSize;
      break;
    case 12:
      size = 8; // 2 floats
      break;
    }

    if (size == 0) {
      throw new QTException("unsupported tween type");
    }

    // Doubling covers the start and the end value, e.g. type 5 gives 8 + 8 = 16 bytes and type 12
    // gives 16 bytes for four floats.
    return size+size; // start & end
  }
}
