package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.ImageCompressionDialog;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTHandleRef;

/** A QuickDraw picture: picSize (short) @0, picFrame (Rect) @2 in this machine's byte order, then its data; a picture file holds it after a 512-byte header. */
public final class Pict extends QTHandleRef {
  private static boolean apriori = QTSession.apriori();

  private Pict(int id, Object owner) {
    super(id, owner, false);
  }

  /** A picture holding a copy of the given picture data. */
  public Pict(byte[] pictData) throws QTException {
    // The handle is exactly pictData.length bytes and is filled from offset 0.
    super(pictData.length, false);
    copyFromArray(0, pictData, 0, pictData.length);
  }

  /** The picture compressed with the dialog's current settings. */
  public static Pict fromImageCompressionDialog(ImageCompressionDialog cd, Pict src) throws QTException {
    int[] dst = { 0 };
    StdQTException.checkError(SCCompressPicture(QTObject.ID(cd), QTObject.ID(src), dst));
    // The compressed picture is a new handle, owned by neither src nor the dialog.
    return new Pict(dst[0], null);
  }

  /** A picture grabbed by the sequence grabber. */
  public static Pict fromSequenceGrabber(SequenceGrabber sg, QDRect bounds, int offscreenDepth, int grabPictFlags) throws QTException {
    int[] p = { 0 };
    // bounds may be null and is passed on as null. The depth is narrowed to a short.
    StdQTException.checkError(SGGrabPict(QTObject.ID(sg), p, bounds != null ? bounds.getRect() : null, (short) offscreenDepth, grabPictFlags));
    return new Pict(p[0], null);
  }

  private static native int SCCompressPicture(int ci, int srcPicture, int[] dstPicture);
  private static native int SGGrabPict(int sg, int[] pict, byte[] bounds, short offscreenDepth, int grabPictFlags);
}
