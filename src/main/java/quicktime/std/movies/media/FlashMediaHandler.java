/*
 * Flash-specific controls for a media handler, each a thin call to a static native function keyed
 * by the handler's _ID(). Results come back through one-element arrays that the native side fills.
 * The returned status goes to StdQTException.checkError before the array element is read, so a
 * failing call throws instead of returning the zero placeholder. Java strings go out as byte
 * arrays from QTUtils.String2CString. The one string result comes back as a native handle wrapped
 * in FlashStringHandle.
 */
package quicktime.std.movies.media;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.util.QTPointerRef;
import quicktime.util.QTUtils;
import quicktime.util.StringHandle;

public final class FlashMediaHandler extends VisualMediaHandler 
{
  private static boolean apriori = QTSession.apriori();

  FlashMediaHandler(int mediaHandler, Object creator)
  {
    super(mediaHandler, creator);
  }

  public void setPan(short x, short y) throws StdQTException
  {
    StdQTException.checkError(FlashMediaSetPan(_ID(), x, y));
  }

  public void setZoom(short amount) throws StdQTException
  {
    StdQTException.checkError(FlashMediaSetZoom(_ID(), amount));
  }

  public void setZoomRect(int left, int top, int right, int bottom) throws StdQTException
  {
    StdQTException.checkError(FlashMediaSetZoomRect(_ID(), left, top, right, bottom));
  }

  public QDRect getRefConBounds(int refCon) throws StdQTException
  {
    final int[] left   = {0};
    final int[] top    = {0};
    final int[] right  = {0};
    final int[] bottom = {0};

    StdQTException.checkError(FlashMediaGetRefConBounds(_ID(), refCon, left, top, right, bottom));

    // The native call gives four edges while QDRect takes an origin plus width and height, e.g.
    // left 10, top 20, right 110, bottom 70 gives a 100 by 50 rect at (10, 20).
    return new QDRect(left[0], top[0], right[0]-left[0], bottom[0]-top[0]);
  }

  public int getRefConID(int refCon) throws StdQTException
  {
    final int[] refConID = {0};

    StdQTException.checkError(FlashMediaGetRefConID(_ID(), refCon, refConID));

    return refConID[0];
  }

  public int idToRefCon(int id) throws StdQTException
  {
    final int[] refCon = {0};

    StdQTException.checkError(FlashMediaIDToRefCon(_ID(), id, refCon));

    return refCon[0];
  }

  public int getDisplayedFrameNumber() throws StdQTException
  {
    final int[] number = {0};

    StdQTException.checkError(FlashMediaGetDisplayedFrameNumber(_ID(), number));

    return number[0];
  }

  public int frameNumberToMovieTime(int frameNumber) throws StdQTException
  {
    final int[] movieTime = {0};

    StdQTException.checkError(FlashMediaFrameNumberToMovieTime(_ID(), frameNumber, movieTime));

    return movieTime[0];
  }

  public int frameLabelToMovieTime(QTPointerRef label) throws StdQTException
  {
    final int[] movieTime = {0};

    StdQTException.checkError(FlashMediaFrameLabelToMovieTime(_ID(), QTObject.ID(label), movieTime));

    return movieTime[0];
  }

  public String getFlashVariable(String path, String name) throws StdQTException
  {
    final int[] stringHandleID = {0};
    StdQTException.checkError(FlashMediaGetFlashVariable(_ID(), QTUtils.String2CString(path), QTUtils.String2CString(name), stringHandleID));
    // The handle ID filled in by the native call is wrapped with this handler as creator and then
    // read as a Java string; any exception while reading is rethrown as a StdQTException carrying
    // its text.
    final FlashStringHandle sh = new FlashStringHandle(this, stringHandleID[0], this);
    try {
      return sh.toJavaString();
    } catch (Exception e) {
      throw new StdQTException(e.toString());
    }
  }

  /**
   * StringHandle subtype that also holds the handler the string was read from.
   */
  static class FlashStringHandle extends StringHandle {
    private final FlashMediaHandler fm;
    protected FlashStringHandle(FlashMediaHandler fm, int stringHandleID, Object creator) {
      super(stringHandleID, creator, 1);
      this.fm = fm;
    }
  }

  public String getSupportedSwfVersion() throws StdQTException
  {  
    final byte[] versionRef = {0};
    StdQTException.checkError(FlashMediaGetSupportedSwfVersion(_ID(), versionRef));
    // versionRef is created with one element, so this branch runs and the byte becomes its signed
    // decimal text, e.g. 8 gives "8".
    if (versionRef.length == 1)
    	return new Byte(versionRef[0]).toString();
    else
      return QTUtils.CString2String(versionRef, 0);
  }

  public void setFlashVariable(String path, String name, String value, boolean updateFocus) throws StdQTException
  {
    // updateFocus crosses as byte 1 or 0; path, name and value each go as converted C-string
    // bytes.
    StdQTException.checkError(FlashMediaSetFlashVariable(_ID(), QTUtils.String2CString(path), QTUtils.String2CString(name), QTUtils.String2CString(value), (byte) (updateFocus ? 1 : 0)));
  }

  /**
   * Each native returns a status code for checkError and writes its results into its array
   * arguments.
   */
  private static native int FlashMediaSetPan(int mediaHandler, short x, short y);
  private static native int FlashMediaSetZoom(int mediaHandler, short amount);
  private static native int FlashMediaSetZoomRect(int mediaHandler, int left, int top, int right, int bottom);
  private static native int FlashMediaGetRefConBounds(int mediaHandler, int refCon, int[] left, int[] top, int[] right, int[] bottom);
  private static native int FlashMediaGetRefConID(int mediaHandler, int refCon, int[] refConID);
  private static native int FlashMediaIDToRefCon(int mediaHandler, int id, int[] refCon);
  private static native int FlashMediaGetDisplayedFrameNumber(int mediaHandler, int[] frameNumRef);
  private static native int FlashMediaFrameNumberToMovieTime(int mediaHandler, int frameNum, int[] movieTimeRef);
  private static native int FlashMediaFrameLabelToMovieTime(int mediaHandler, int pointerRef, int[] movieTimeRef);
  private static native int FlashMediaGetFlashVariable(int mediaHandler, byte[] path, byte[] name, int[] stringHandle);
  private static native int FlashMediaSetFlashVariable(int mediaHandler, byte[] path, byte[] name, byte[] value, byte updateFocus);
  private static native int FlashMediaGetSupportedSwfVersion(int mediaHandler, byte[] swfVersionRef);
}
