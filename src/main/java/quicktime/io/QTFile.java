package quicktime.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.sg.SequenceGrabber;

/** A file that the engine reads or writes, handed to it as a file specification. */
public class QTFile extends File {
  private static boolean apriori = QTSession.apriori();

  public QTFile(String path) {
    super(path);
  }

  /** The file the sequence grabber writes to. */
  public static QTFile fromSequenceGrabber(SequenceGrabber sg) throws QTException {
    // The engine fills this with a path ended by a zero byte. A path that fills all 256 bytes has
    // no zero byte and is used whole.
    byte[] spec = new byte[256];
    int[] flags = { 0 };
    StdQTException.checkError(SGGetDataOutput(QTObject.ID(sg), spec, flags));
    int n = 0;
    while (n < spec.length && spec[n] != 0) n++;
    return new QTFile(new String(spec, 0, n, StandardCharsets.UTF_8));
  }

  /** The file specification: a buffer of size bytes holding the path (NUL-terminated); create makes the file if missing. */
  public byte[] getFSSpec(boolean create, int size) throws QTException {
    byte[] path = getAbsolutePath().getBytes(StandardCharsets.UTF_8);
    // At least one zero byte must follow the path, so a size of 1024 allows paths up to 1023
    // bytes.
    if (path.length >= size)
      throw new QTException(-37 /* bdNamErr */);
    try {
      if (create)
        createNewFile();
    } catch (IOException e) {
      throw new QTException(-43 /* fnfErr */);
    }
    // A new array is zero-filled, so the byte after the path ends it.
    byte[] spec = new byte[size];
    System.arraycopy(path, 0, spec, 0, path.length);
    return spec;
  }

  private static native int SGGetDataOutput(int sg, byte[] fsspec, int[] flags);
}
