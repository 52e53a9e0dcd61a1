/*
 * Holds a 20-byte TCTextOptions record: font, face and size as shorts at 0, 2 and 4, then two
 * 6-byte RGB colors at 8 and 14. The getters rebuild each color from a copy of its six bytes.
 */
package quicktime.std.qtcomponents;

import quicktime.qd.QDColor;
import quicktime.util.QTByteObject;

/** TCTextOptions: txFont @0, txFace @2, txSize @4, foreColor (RGBColor) @8, backColor @14. */
public final class TCTextOptions extends QTByteObject {
  TCTextOptions() {
    super(20);
  }

  public TCTextOptions(int font, int face, int size, QDColor foreColor, QDColor backColor) {
    this();
    setShortAt(0, (short) font);
    setShortAt(2, (short) face);
    setShortAt(4, (short) size);
    // Copies the first six bytes of the color's RGB array. Bytes 6 and 7 of the record are not
    // written by this constructor.
    setBytesAt(8, 6, foreColor.getRGBColor(), 0);
    setBytesAt(14, 6, backColor.getRGBColor(), 0);
  }

  public int getTxFont() { return getShortAt(0); }
  public int getTxFace() { return getShortAt(2); }
  public int getTxSize() { return getShortAt(4); }
  public QDColor getForeColor() { return QDColor.fromArray(java.util.Arrays.copyOfRange(bytes, 8, 14), 6); }
  public QDColor getBackColor() { return QDColor.fromArray(java.util.Arrays.copyOfRange(bytes, 14, 20), 6); }
}
