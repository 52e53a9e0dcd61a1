/*
 * Wraps a native relocatable memory handle so Java code can read and write its bytes as whole
 * typed arrays, as single primitives at byte offsets, or as C and Pascal strings. Most bulk paths
 * call lockAndDeref, which locks the handle and reads its master pointer to get a raw address, do
 * the native copy, then unlock unless the caller locked the handle through lock or lockHigh, which
 * the locked field records. Two static factories build instances from a compressed sequence frame
 * or from a compression dialog's state. Constructors either allocate a new handle or wrap an
 * existing id with a container object.
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.CompressionDialog;
import quicktime.std.qtcomponents.SCInfo;
import quicktime.std.qtcomponents.SCSequence;

/**
   QT Handles.
   QT uses these Handles to pass around binary data.<br>
   You can work directly on the Handle's data, accessing the
   set* and get* methods, or copy it to or from an Array of the
   appropriate type.<br>
   You may <I>lock</I> a handle and later <I>unlock</I> it again.
   If a handle is <i>locked</i>, the described operations do not
   unlock it after every single operation.
*/
public class QTHandleRef extends QTObject{
  /**
   * Compresses gw's pixel map through seq's dialog and returns the new handle, its size and the
   * returned type value as an SCInfo; the handle is wrapped with seq as its container and starts
   * unlocked. A null gw is rejected before any native call.
   */
  public static SCInfo fromSCSequence(SCSequence seq, QDGraphics gw, QDRect rect) throws QTException{
    if(gw == null)
      throw new StdQTException(-50);

    // One-element arrays act as out parameters that the native compression call fills in.
    int [] hdl = new int [1];
    int [] sz = new int [1];
    short [] type = new short [1];
    int[] savePort = { 0 };
    int[] saveDevice = { 0 };
    int err;
    // Holding globalsLock keeps the switch of the current graphics world, the compression and the
    // restore together, so another thread using the same lock cannot change the current port in
    // between.
    synchronized(QTNative.globalsLock) {
      // The previous port and device are saved, and restored at the matching check below, only
      // when isCurrentOS reports 1 or 4; on other systems gw remains the current port after the
      // call.
      if (QTSession.isCurrentOS(1) || QTSession.isCurrentOS(4)) {
        GetGWorld(savePort, saveDevice);
      }
   
      // gw is made current with 0 as its device before compressing; a null rect is passed on as a
      // null byte array.
      SetGWorld(QTObject.ID(gw), 0);
      err = SCCompressSequenceFrame(QTObject.ID(seq.getDialog()), QTObject.ID(gw.getPixMap()),
                       (rect != null) ? rect.getRect() : null, hdl, sz, type);

    
      if (QTSession.isCurrentOS(1) || QTSession.isCurrentOS(4)) {
        SetGWorld(savePort[0], saveDevice[0]);
      }
    }
    // a result of 1 means the user cancelled
    if (err == 1)
      throw new StdQTException(-128);
    // Any other nonzero result becomes an exception here, so hdl[0], sz[0] and type[0] are used
    // only after a successful call.
    StdQTException.checkError(err);
    return new SCInfo(new QTHandleRef(hdl[0], seq, false), sz[0], type[0]);
  }

  /**
   * Reads the dialog's settings state into a handle through SCGetInfo; the result has no container
   * and starts unlocked.
   */
  public static QTHandleRef fromCompressionDialogState(CompressionDialog cd) throws QTException{
    int [] hdl = new int [1];
    // settings-state info selector
    StdQTException.checkError(SCGetInfo(QTObject.ID(cd), 1936946273, hdl));
    return new QTHandleRef(hdl[0], null, false);
  }

  /**
   * allocate already throws on a zero id; MemError is checked afterward so any other error
   * reported by the memory calls also becomes a UtilException.
   */
  protected QTHandleRef(int size, boolean clear) throws QTException {
    super(allocate(size, clear));
    UtilException.checkError(MemError());
    locked=false;
  }
  
  /**
   * Wraps an existing handle id; lock only sets the flag and does not call HLock, so pass true
   * only for a handle that is already locked.
   */
  protected QTHandleRef(int id, Object container, boolean lock) {
    super(id, container);
    this.locked=lock;
  }
  
  protected QTHandleRef(int id, Object container, boolean lock, int privateID) {
    super(id, container, privateID);
    this.locked=lock;
  }

  /**
   * With security restrictions active, clearing is forced, so a new handle never holds leftover
   * bytes. A zero id from the native allocator is turned into a UtilException.
   */
  private static int allocate(int size, boolean clear) throws UtilException {
    if (QTSession.hasSecurityRestrictions())
      clear = true;
    int id = clear ? NewHandleClear(size) : NewHandle(size);
    if (id == 0)
      throw new UtilException(-108);
    return id;
  }

  /**
   * True after lock or lockHigh; copy methods read it to decide whether to unlock when they
   * finish. Calls to doLock or doUnlock alone leave it unchanged.
   */
  private transient boolean locked=false;
  
  public int getSize() {
    return GetHandleSize(_ID());
  }

  /**
   * Copies the whole handle; a zero-size handle yields an empty array.
   */
  public byte[] getBytes() {
    int length = getSize();
    byte[] b = new byte[length];
    getBytesAt(0, length, b, 0);
    return b;
  }

  /**
   * Performs no bounds check, so callers must ensure offset plus length stays within getSize().
   */
  protected final void getBytesAt(int offset, int length, byte[] dst, int dstOffset) {
    copyPointerToArray(lockAndDeref(0), offset, dst, dstOffset, length);
    if (!locked) unlock();
  }

  /**
   * doBoundsChecks receives the locked base address, the byte offset into the handle, the handle
   * size, the element count and size, and the destination offset and array length in elements.
   */
  public final void copyToArray(int srcOffset, byte[] dst, int dstOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), srcOffset, getSize(), length, 1, dstOffset, dst.length);
    getBytesAt(srcOffset, length, dst, dstOffset);
    if (!locked) unlock();
  }

  public final void copyToArray(int srcOffset, short dst[], int dstOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), srcOffset, getSize(), length, 2, dstOffset, dst.length);
    // srcOffset is already a byte offset into the handle, while dstOffset and length count shorts
    // and are doubled; for example dstOffset 3 and length 10 copy 20 bytes into byte position 6 of
    // dst.
    copyPointerToArray(lockAndDeref(0), srcOffset, dst, dstOffset * 2, length * 2);
    if (!locked) unlock();
  }

  public final void copyToArray(int srcOffset, char dst[], int dstOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), srcOffset, getSize(), length, 2, dstOffset, dst.length);
    copyPointerToArray(lockAndDeref(0), srcOffset, dst, dstOffset * 2, length * 2);
    if (!locked) unlock();
  }

  public final void copyToArray(int srcOffset, int[] dst, int dstOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), srcOffset, getSize(), length, 4, dstOffset, dst.length);
    // Each int is 4 bytes, so length 5 at srcOffset 8 reads handle bytes 8 through 27.
    copyPointerToArray(lockAndDeref(0), srcOffset, dst, dstOffset * 4, length * 4);
    if (!locked) unlock();
  }

  public final void copyToArray(int srcOffset, float dst[], int dstOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), srcOffset, getSize(), length, 4, dstOffset, dst.length);
    copyPointerToArray(lockAndDeref(0), srcOffset, dst, dstOffset * 4, length * 4);
    if (!locked) unlock();
  }

  public final void copyToArray(int srcOffset, long dst[], int dstOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), srcOffset, getSize(), length, 8, dstOffset, dst.length);
    copyPointerToArray(lockAndDeref(0), srcOffset, dst, dstOffset * 8, length * 8);
    if (!locked) unlock();
  }

  public final void copyToArray(int srcOffset, double dst[], int dstOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), srcOffset, getSize(), length, 8, dstOffset, dst.length);
    copyPointerToArray(lockAndDeref(0), srcOffset, dst, dstOffset * 8, length * 8);
    if (!locked) unlock();
  }
  
  protected final void setBytesAt(int offset, int length, byte[] src, int srcOffset) {
    copyArrayToPointer(src, srcOffset, lockAndDeref(0), offset, length);
    if (!locked) unlock();
  }

  /**
   * setBytesAt does both the copy and the conditional unlock.
   */
  public final void copyFromArray(int dstOffset, byte src[], int srcOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), dstOffset, getSize(), length, 1, srcOffset, src.length);
    setBytesAt(dstOffset, length, src, srcOffset);
  }

  public final void copyFromArray(int dstOffset, short src[], int srcOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), dstOffset, getSize(), length, 2, srcOffset, src.length);
    // Here dstOffset is the byte offset into the handle and srcOffset counts array elements, so
    // only srcOffset and length are scaled.
    copyArrayToPointer(src, srcOffset * 2, lockAndDeref(0), dstOffset, length * 2);
    if (!locked) unlock();
  }

  public final void copyFromArray(int dstOffset, char src[], int srcOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), dstOffset, getSize(), length, 2, srcOffset, src.length);
    copyArrayToPointer(src, srcOffset * 2, lockAndDeref(0), dstOffset, length * 2);
    if (!locked) unlock();
  }

  public final void copyFromArray(int dstOffset, int[] src, int srcOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), dstOffset, getSize(), length, 4, srcOffset, src.length);
    copyArrayToPointer(src, srcOffset * 4, lockAndDeref(0), dstOffset, length * 4);
    if (!locked) unlock();
  }

  public final void copyFromArray(int dstOffset, float src[], int srcOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), dstOffset, getSize(), length, 4, srcOffset, src.length);
    copyArrayToPointer(src, srcOffset * 4, lockAndDeref(0), dstOffset, length * 4);
    if (!locked) unlock();
  }

  public final void copyFromArray(int dstOffset, long src[], int srcOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), dstOffset, getSize(), length, 8, srcOffset, src.length);
    copyArrayToPointer(src, srcOffset * 8, lockAndDeref(0), dstOffset, length * 8);
    if (!locked) unlock();
  }

  public final void copyFromArray(int dstOffset, double src[], int srcOffset, int length) {
    QTUtils.doBoundsChecks(lockAndDeref(0), dstOffset, getSize(), length, 8, srcOffset, src.length);
    copyArrayToPointer(src, srcOffset * 8, lockAndDeref(0), dstOffset, length * 8);
    if (!locked) unlock();
  }
  
  /**
   * Reads the master pointer without locking; it returns false when that pointer is zero.
   */
  public boolean inMemory() {
    return getIntFromPointer(_ID(), 0) != 0;
  }
  
  public final boolean isLocked() {
    return locked;
  }

  /**
   * The flag is set before HLock; until unlock is called, the copy methods leave the handle
   * locked.
   */
  public final void lock() {
    locked=true;
    doLock();
  }

  /**
   * Hook for subclasses; lock and lockAndDeref both route through it, while lockHigh calls HLockHi
   * directly.
   */
  protected void doLock() {
     HLock(_ID()); 
  }

  public final void unlock() {
    locked=false;
    doUnlock();
  }
  
  /**
   * Locks the handle through HLockHi and marks it locked, so copy methods will not unlock it.
   */
  public void lockHigh() {
  	HLockHi(_ID());
  	locked=true;
  }

  /**
   * Leaves the locked flag unchanged.
   */
  public final void moveHigh() {
   MoveHHi(_ID()); 
  }
  
  /**
   * Hook for subclasses; unlock routes through it.
   */
  protected void doUnlock() {
    HUnlock(_ID());
  }

  /**
   * Calls getSize, so each call queries the native handle.
   */
  public String toString() {
    return getClass().getName() + "[size=" + getSize() + "]";
  }

  /**
   * The address is stable only while the handle is locked, which is why it locks first; it returns
   * the master pointer plus offset, e.g. base 4096 and offset 16 give 4112.
   */
  protected final int lockAndDeref(int offset) {
    doLock();
    return getIntFromPointer(_ID(), 0) + offset;
  }

  /**
   * Copies the whole handle; the caller owns the returned handle id.
   */
  protected final int makeAndCopyHandle() {
    return makeAndCopyHandle(0, GetHandleSize(_ID()));
  }

  /**
   * The range is checked first; an allocation failure is wrapped in a QTRuntimeException because
   * this method declares no checked exception. The returned handle is left unlocked.
   */
  protected int makeAndCopyHandle(int offset, int length) {
    QTUtils.checkQTObjectSizeAndOffset(this, offset, length, null);
    int hdl = 0;
    try {
      hdl = allocate(length, false);
    } catch (UtilException e) {
      throw new QTRuntimeException(e);
    }
    HLock(hdl);
    // The new handle's master pointer is read after HLock so its address stays valid during
    // BlockMove.
    BlockMove(lockAndDeref(0) + offset, getIntFromPointer(hdl, 0) + 0, length);
    if(!locked) unlock();
    HUnlock(hdl);
    return hdl;
  }

  /**
   * Copies length bytes from src at srcOffset into this handle at offset; src is locked for the
   * copy and unlocked afterward unless its own locked flag is set.
   */
  protected void copyFromHandle(int offset, QTHandleRef src, int srcOffset, int length) {
    QTUtils.checkQTObjectSizeAndOffset(src, srcOffset, length, null);
    QTUtils.checkQTObjectSizeAndOffset(this, offset, length, null);
    // Rejects a negative offset or one whose sum with this handle's base address would exceed
    // Integer.MAX_VALUE; base Integer.MAX_VALUE - 10 with offset 20 throws.
    if (offset < 0 || getIntFromPointer(_ID(), 0) > (Integer.MAX_VALUE - offset))
      throw new ArrayIndexOutOfBoundsException();
    BlockMove(src.lockAndDeref(0) + srcOffset, getIntFromPointer(this._ID(), 0) + offset, length);
    if (!src.isLocked())
      src.unlock();
  }

  /**
   * Locks the handle and sets the flag, so it stays locked until unlock is called; the pointer
   * keeps this handle as its container.
   */
  public QTPointerRef toQTPointer() {
    lock();
    return new QTPointerRef(lockAndDeref(0), getSize(), this);
  }
  
  /**
   * Clamps length to the end of the handle; size 100, offset 90 and length 20 give length 10.
   */
  public QTPointerRef toQTPointer(int offset, int length) {
    _ID();
    getSize();
    if (length + offset > getSize())
      length = getSize() - offset;
    // The check runs against a whole-handle pointer from toQTPointer(), which also locks the
    // handle and sets the flag.
    QTUtils.checkQTObjectSizeAndOffset(toQTPointer(), offset, length, null);
    lock();
    return new QTPointerRef(lockAndDeref(offset), length, this);
  }

  /**
   * The typed getters and setters pass the handle id and byte offset straight to native code, with
   * no Java-side locking or bounds check.
   */
  protected byte getByteAt(int offset) {
    return getByteFromHandle(_ID(), offset);
  }

  protected short getShortAt(int offset) {
    return getShortFromHandle(_ID(), offset);
  }

  protected int getIntAt(int offset) {
    return getIntFromHandle(_ID(), offset);
  }

  protected long getLongAt(int offset) {
    return getLongFromHandle(_ID(), offset);
  }

  protected float getFloatAt(int offset) {
    return getFloatFromHandle(_ID(), offset);
  }

  protected double getDoubleAt(int offset) {
    return getDoubleFromHandle(_ID(), offset);
  }

  protected void setByteAt(int offset, byte value) {
    setByteInHandle(_ID(), offset, value);
  }

  protected void setShortAt(int offset, short value) {
    setShortInHandle(_ID(), offset, value);
  }

  protected void setIntAt(int offset, int value) {
    setIntInHandle(_ID(), offset, value);
  }

  protected void setLongAt(int offset, long value) {
    setLongInHandle(_ID(), offset, value);
  }

  protected void setFloatAt(int offset, float value) {
    setFloatInHandle(_ID(), offset, value);
  }

  protected void setDoubleAt(int offset, double value) {
    setDoubleInHandle(_ID(), offset, value);
  }

  /**
   * Counts bytes from offset up to the first zero or the end of the handle; bytes 'a', 'b', 0 at
   * offset 0 give 2, and an out-of-range offset gives 0.
   */
  protected int strlen(int offset) {
    int size = getSize();
    int i = 0;
    while (offset >= 0 && offset < size && getByteAt(offset++) != 0) {
      i++;
    }
    return i;
  }

  /**
   * An offset equal to getSize() passes and yields an empty string; bytes are decoded with the
   * platform default charset.
   */
  protected String getCStringAt(int offset) throws UtilException{
    if (offset < 0 || offset > getSize())
      throw new UtilException(-50);
    int length = strlen(offset);
    if (length > getSize() - offset)
      throw new UtilException(-50);
    byte []bytes = new byte[length];
    getBytesAt(offset, length, bytes, 0);
    return new String(bytes);
  }

  /**
   * Writes at most length characters plus a terminating zero, so l + offset must be below the
   * size; size 10, offset 4 and "hello" with length 8 give l = 5 and the terminator at byte 9.
   */
  protected void setCStringAt(int offset, int length, String s) throws UtilException{
    int l = Math.min(length, s.length());
    if (l + offset >= getSize())
      throw new UtilException(-50);
    setBytesAt(offset, l, s.getBytes(), 0); 
    setByteAt(offset + l, (byte)0);
  }
  
  
  /**
   * The first byte holds the length and the characters follow; a length byte of 5 followed by five
   * bytes yields a five-character string.
   */
  protected String getPStringAt(int offset) throws UtilException {
    if (offset < 0 || offset >= getSize())
      throw new UtilException(-50);
    // the length byte is unsigned (0..255)
    int len = getByteAt(offset++) & 0xFF;
    if (len > getSize() - offset)
      throw new UtilException(-50);
    if (len > 0) {
      byte []bytes = new byte[len];
      getBytesAt(offset, len, bytes, 0);
      return new String(bytes);
    } else {
      return "";
    }
  }

  /**
   * The length is capped at 255 so it fits the single length byte, and l + offset must stay below
   * the size so the length byte and l characters fit; "abc" at offset 0 writes 3 then the three
   * bytes.
   */
  protected void setPStringAt(int offset, int length, String s) throws UtilException{
    int l = Math.min(Math.min(length, s.length()), 255);
    if (l + offset >= getSize())
      throw new UtilException(-50);
    setByteAt(offset++, (byte)l);
    setBytesAt(offset, l, s.getBytes(), 0);
  }

  // Native
  
  private native static int SCCompressSequenceFrame(int sci, int g, byte [] rp, int [] h, int [] sz, short [] type);

  private native static int SCGetInfo(int sci, int selector, int [] info);

  private native static int GetHandleSize(int h);

  private native static void HLock(int h);

  private native static void HLockHi(int h);

  private native static void MoveHHi(int h);
  
  private native static void HUnlock(int h);

  private native static short MemError();

  private native static int NewHandleClear(int s);

  private native static int NewHandle(int s);

  private native static void BlockMove(int srcPtr, int dstPtr, int len);

  private native static void SetGWorld(int port, int gd);

  private native static void GetGWorld(int[] port, int[] device);

  /**
   * Callers pass the locked base address from lockAndDeref(0) as the first argument, with the
   * handle offset and the scaled array offset and length all in bytes.
   */
  private native static void copyPointerToArray(int hdl, int srcOffset, byte dst[], int dstOffset, int length);

  private native static void copyPointerToArray(int hdl, int srcOffset, short dst[], int dstOffset, int length);

  private native static void copyPointerToArray(int hdl, int srcOffset, char dst[], int dstOffset, int length);

  private native static void copyPointerToArray(int hdl, int srcOffset, int[] dst, int dstOffset, int length);

  private native static void copyPointerToArray(int hdl, int srcOffset, float dst[], int dstOffset, int length);

  private native static void copyPointerToArray(int hdl, int srcOffset, long dst[], int dstOffset, int length);

  private native static void copyPointerToArray(int hdl, int srcOffset, double dst[], int dstOffset, int length);

  /**
   * Callers pass the array offset and length in bytes and the locked base address with a separate
   * byte offset into the handle.
   */
  private native static void copyArrayToPointer(byte src[], int srcOffset, int hdl, int dstOffset, int length);

  private native static void copyArrayToPointer(short src[], int srcOffset, int hdl, int dstOffset, int length);

  private native static void copyArrayToPointer(char src[], int srcOffset, int hdl, int dstOffset, int length);

  private native static void copyArrayToPointer(int[] src, int srcOffset, int hdl, int dstOffset, int length);

  private native static void copyArrayToPointer(float src[], int srcOffset, int hdl, int dstOffset, int length);

  private native static void copyArrayToPointer(long src[], int srcOffset, int hdl, int dstOffset, int length);

  private native static void copyArrayToPointer(double src[], int srcOffset, int hdl, int dstOffset, int length);

  /**
   * Called with offset 0 on a handle id, this yields the master pointer that lockAndDeref and
   * inMemory rely on.
   */
  private native static int getIntFromPointer(int handle, int offset);

  /**
   * These take the handle id, not a dereferenced address, along with a byte offset.
   */
  private native static byte getByteFromHandle(int handle, int offset);

  private native static short getShortFromHandle(int handle, int offset);

  private native static int getIntFromHandle(int handle, int offset);

  private native static long getLongFromHandle(int handle, int offset);

  private native static float getFloatFromHandle(int handle, int offset);

  private native static double getDoubleFromHandle(int handle, int offset);

  private native static void setByteInHandle(int handle, int offset, byte value);

  private native static void setShortInHandle(int handle, int offset, short value);

  private native static void setIntInHandle(int handle, int offset, int value);

  private native static void setLongInHandle(int handle, int offset, long value);

  private native static void setFloatInHandle(int handle, int offset, float value);

  private native static void setDoubleInHandle(int handle, int offset, double value);

}
