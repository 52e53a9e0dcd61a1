package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

/** A file opened by the engine; its id is the file reference number. Closed by close() or when disposed. */
public final class OpenFile extends QTObject {
  private static boolean apriori = QTSession.apriori();

  private OpenFile(int refNum) {
    // The id is the file reference number, and no other object owns it.
    super(refNum, null);
  }

  /** Opens the file for reading. */
  public static OpenFile asRead(QTFile f) throws QTException {
    // 1024 is the spec size, so the absolute path must be under 1024 UTF-8 bytes.
    return open(f.getFSSpec(false, 1024), (byte) 1 /* fsRdPerm */);
  }

  /** Opens the file for reading and writing, creating it if missing. */
  public static OpenFile asWrite(QTFile f) throws QTException {
    return open(f.getFSSpec(true, 1024), (byte) 3 /* fsRdWrPerm */);
  }

  private static OpenFile open(byte[] spec, byte permission) throws QTException {
    // A one-element array that receives the reference number from the engine.
    short[] refNum = { 0 };
    StdQTException.checkError(FSpOpenDF(spec, permission, refNum));
    // Made only after a successful open, so a failed open leaves nothing to close.
    return new OpenFile(refNum[0]);
  }

  public void close() throws QTException {
    disposeQTObject();
  }

  protected void _dispose() throws QTException {
    // The id came from a short, so narrowing it back loses nothing.
    StdQTException.checkError(FSClose((short) _ID()));
  }

  private static native short FSpOpenDF(byte[] spec, byte permission, short[] refNum);
  private static native short FSClose(short refNum);
}
