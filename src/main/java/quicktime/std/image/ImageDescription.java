/*
 * Wraps a native image description handle and reads its fields at fixed byte offsets. It can also
 * compress an image using a standard compression dialog's settings. fromImageCompressionDialog
 * passes the dialog, the source pixel map and an optional rectangle to SCCompressImage. That call
 * fills in a new description handle and writes the compressed bytes into a fresh QTHandle, and the
 * two are returned together as a QTImage.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.ImageCompressionDialog;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;

/** An image description: idSize @0, cType @4, width @32, height @34, dataSize @44, depth @82 (86 bytes). */
public final class ImageDescription extends QTHandleRef implements Cloneable {
  private static boolean apriori = QTSession.apriori();

  ImageDescription(int id, Object owner) {
    super(id, owner, false);
  }

  /** Compresses the image in srcG (srcRect, or its bounds if null) with the dialog's current settings. */
  public static QTImage fromImageCompressionDialog(ImageCompressionDialog cd, QDGraphics srcG, QDRect srcRect) throws QTException {
    int[] desc = { 0 };
    QTHandle data = new QTHandle();
    // The compression runs under QTNative.globalsLock, and a non-zero status throws before any
    // QTImage is built.
    synchronized (QTNative.globalsLock) {
      StdQTException.checkError(SCCompressImage(QTObject.ID(cd), QTObject.ID(srcG.getPixMap()),
          srcRect != null ? srcRect.getRect() : null, desc, QTObject.ID(data)));
    }
    return new QTImage(new ImageDescription(desc[0], null), data);
  }

  public int getCType() { return getIntAt(4); }
  /**
   * Width, height and depth are 16-bit fields read as shorts and widened to int.
   */
  public int getWidth() { return getShortAt(32); }
  public int getHeight() { return getShortAt(34); }
  public int getDataSize() { return getIntAt(44); }
  public int getDepth() { return getShortAt(82); }

  public Object clone() {
    // The clone wraps the separate handle that makeAndCopyHandle returns and gives it no owner.
    return new ImageDescription(makeAndCopyHandle(), null);
  }

  private static native int SCCompressImage(int ci, int src, byte[] srcRect, int[] desc, int data);
}
