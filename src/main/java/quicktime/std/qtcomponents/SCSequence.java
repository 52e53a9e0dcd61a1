package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

/** A sequence of frames being compressed by a compression dialog; frames go through QTHandleRef.fromSCSequence. */
public final class SCSequence extends QTObject {
  private static boolean apriori = QTSession.apriori();
  /**
   * Kept for getDialog. cd is also the owner passed to super.
   */
  private final CompressionDialog dialog;

  SCSequence(ImageCompressionDialog cd, QDGraphics src, QDRect srcRect) throws QTException {
    // begin() runs before super, so if SCCompressSequenceBegin fails it throws and no object is
    // built.
    super(begin(cd, src, srcRect), cd); // id: the sequence's image description, owned by the dialog
    dialog = cd;
  }

  private static int begin(ImageCompressionDialog cd, QDGraphics src, QDRect srcRect) throws QTException {
    // Out parameter that the native call fills with the image description.
    int[] desc = { 0 };
    synchronized (QTNative.globalsLock) {
      StdQTException.checkError(SCCompressSequenceBegin(QTObject.ID(cd), QTObject.ID(src.getPixMap()),
          srcRect != null ? srcRect.getRect() : null, desc));
    }
    return desc[0];
  }

  public CompressionDialog getDialog() {
    return dialog;
  }

  private static native int SCCompressSequenceBegin(int ci, int src, byte[] srcRect, int[] desc);
}
