package quicktime.qd;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.CompressionDialog;
import quicktime.util.QTHandleRef;

/** A QuickDraw color table (CTab: ctSeed, ctFlags, ctSize, then value and RGBColor per entry). */
public final class ColorTable extends QTHandleRef {
  private static boolean apriori = QTSession.apriori();

  private ColorTable(int id, Object owner) {
    super(id, owner, false);
  }

  /** The standard color table of the given id: 1, 2, 4, 8 bits, or 32 plus those for gray tables. */
  public static ColorTable fromID(int ctID) throws QDException {
    // ctID is narrowed to a short, so values outside its range wrap.
    int ct = GetCTable((short) ctID);
    // A zero handle means no such table, reported as resNotFound.
    if (ct == 0)
      throw new QDException(-147 /* resNotFound */);
    return new ColorTable(ct, null);
  }

  /** A copy of the color table of the compression settings, or null if they have none. */
  public static ColorTable fromCompressionDialog(CompressionDialog cd) throws StdQTException {
    int[] ct = { 0 };
    // color table selector 'clut'
    StdQTException.checkError(SCGetInfo(QTObject.ID(cd), 1668052340, ct));
    // A zero reply means the settings carry no color table, and null is returned rather than an
    // exception.
    return ct[0] == 0 ? null : new ColorTable(ct[0], null);
  }

  private static native int GetCTable(short ctID);
  private static native int SCGetInfo(int ci, int infoType, int[] info);
}
