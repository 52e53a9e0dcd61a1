/*
 * Holds a camera's data as 60 raw bytes and copies each part in or out at a fixed offset:
 * placement from 0, range from 36 and view port from 44. Getters build a new part object and copy
 * the matching span into it, and setters copy a part's bytes over that span. The bytes stay in
 * native order in memory and are flipped to big-endian only in the serialised form.
 */
package quicktime.qd3d.camera;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.UtilException;

/** A QuickDraw 3D camera's data: its placement (at 0), range (at 36) and view port (at 44), all 32-bit floats. */
public class CameraData extends QTByteObject {
  private static boolean apriori = QTSession.apriori();
  public static final int kNativeSize = 60;

  public CameraData(CameraPlacement placement, CameraRange range, CameraViewPort viewPort) {
    // Allocates the full 60 bytes first, then writes each part at its offset.
    this(kNativeSize);
    setPlacement(placement);
    setRange(range);
    setViewPort(viewPort);
  }

  CameraData(int size) {
    super(size);
  }

  CameraData(byte[] data) {
    super(data);
  }

  /**
   * Copies the first 60 bytes of cam over this camera's bytes, so both arrays must hold at least
   * that many.
   */
  void setCameraBytes(CameraData cam) {
    System.arraycopy(cam.bytes, 0, bytes, 0, kNativeSize);
  }

  public CameraPlacement getPlacement() {
    CameraPlacement p = new CameraPlacement();
    System.arraycopy(bytes, 0, p.getBytes(), 0, CameraPlacement.kNativeSize);
    return p;
  }

  public void setPlacement(CameraPlacement placement) {
    System.arraycopy(placement.getBytes(), 0, bytes, 0, CameraPlacement.kNativeSize);
  }

  public CameraRange getRange() {
    CameraRange r = new CameraRange();
    System.arraycopy(bytes, 36, r.getBytes(), 0, CameraRange.kNativeSize);
    return r;
  }

  public void setRange(CameraRange range) {
    System.arraycopy(range.getBytes(), 0, bytes, 36, CameraRange.kNativeSize);
  }

  public CameraViewPort getViewPort() {
    CameraViewPort v = new CameraViewPort();
    System.arraycopy(bytes, 44, v.getBytes(), 0, CameraViewPort.kNativeSize);
    return v;
  }

  public void setViewPort(CameraViewPort viewPort) {
    System.arraycopy(viewPort.getBytes(), 0, bytes, 44, CameraViewPort.kNativeSize);
  }

  public Object clone() {
    return new CameraData(bytes);
  }

  // serialised big-endian: the length, then every 32-bit word of this camera data and its subclass's
  private void writeObject(ObjectOutputStream oout) throws IOException {
    // Flips a clone, so this object's live bytes stay in native order after it is written.
    byte[] b = (byte[]) bytes.clone();
    try { EndianOrder.flipNativeToBigEndian(b, 0, EndianDescriptor.flipAll32);
    } catch (UtilException e) { throw new IOException(e); }
    oout.writeInt(b.length);
    oout.write(b);
  }

  private void readObject(ObjectInputStream oin) throws IOException {
    // The length written first sizes the array, and readFully throws EOFException if fewer bytes
    // follow.
    bytes = new byte[oin.readInt()];
    oin.readFully(bytes);
    try { EndianOrder.flipBigEndianToNative(bytes, 0, EndianDescriptor.flipAll32);
    } catch (UtilException e) { throw new IOException(e); }
  }
}
