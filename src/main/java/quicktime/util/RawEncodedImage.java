package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.PixMap;
import quicktime.std.StdQTException;
import quicktime.std.anim.Sprite;

/**
 * The RawEncodedImage holds a raw (uncompressed) representation
 * of image data. The data can be accessed directly and
 * this makes RawEncodedImage a perfect input for 
 * direct image processing.
 */
public final class RawEncodedImage extends QTPointer implements EncodedImage
{
  // --------------------------------------------------------------------------
  // private members
  // --------------------------------------------------------------------------
  
  private int rowBytes;
  private static boolean apriori=QTSession.apriori();
  
  // --------------------------------------------------------------------------
  // public static 
  // --------------------------------------------------------------------------
  
  public static RawEncodedImage fromQTPointer(QTPointerRef core)
  {
    // The image shares core's memory rather than copying it. core is kept as the dependency, and
    // the row length is left at -1 (unknown).
    return new RawEncodedImage(QTObject.ID(core),core.getSize(),core,-1);
  }
  public static RawEncodedImage fromQTHandle(QTHandleRef handle)
  {
    // The handle is locked before its pointer is taken, so the block stays in place while the
    // image refers to it. It is not unlocked here.
    handle.lock();
    return fromQTPointer(handle.toQTPointer());
  }
  public static RawEncodedImage fromPixMap(PixMap pm)
  {
    // h is the difference of two shorts read from the PixMap handle at offsets 10 and 6. The size
    // is h rows of rowBytes each, for example 100 rows of 1280 bytes giving 128000 bytes.
    int h = getShortFromHandle(QTObject.ID(pm),10)-getShortFromHandle(QTObject.ID(pm),6);
    int rb = pm.getRowBytes();
    int size = h*rb;
    //get the address of the pixel buffer
    int ptr = (pm.isOffscreen())?GetPixBaseAddr(QTObject.ID(pm)):getIntFromHandle(QTObject.ID(pm),0); 
    return new RawEncodedImage(ptr,size,pm,rb);
  }
  public static RawEncodedImage fromSprite(Sprite sprite) throws StdQTException
  {
    int[] rawdata = { 0 };
    // The one-element array receives the pointer. The error code is checked before rawdata[0] is
    // used.
    StdQTException.checkError(GetSpriteProperty(
      QTObject.ID(sprite),
      3,
      rawdata
    ));
    // The image aliases the sprite's image data, and the sprite is kept as the dependency.
    return new RawEncodedImage(rawdata[0],sprite.getImageDataSize(),sprite,-1);
  }
  
  // --------------------------------------------------------------------------
  // constructors
  // --------------------------------------------------------------------------
  
  public RawEncodedImage(byte[] data) throws QTException
  {
    super(data);
    //rowBytes unknown
    rowBytes = -1;
  }
  public RawEncodedImage(int[] data) throws QTException
  {
  	// Four bytes are allocated per int, for example 100 ints giving 400 bytes. The row length
  	// stays -1.
  	this(data.length*4,false);
   	copyFromArray(0,data,0,data.length);
  }
  public RawEncodedImage(int[] data, int rowBytes) throws QTException
  {
  	this(data.length*4,false,rowBytes);
   	copyFromArray(0,data,0,data.length);
  }
  public RawEncodedImage(int size, boolean clear) throws QTException
  {
    super(size,clear);
    //rowBytes unknown
    rowBytes = -1;
  }
  public RawEncodedImage(int size, boolean clear, int rb) throws QTException
  {
    super(size,clear);
    rowBytes = rb;
  }
  private RawEncodedImage(int ptr,int size,Object dependency,int rb)
  {
    super(ptr,size,dependency);
    rowBytes = rb;
  }
  
  // --------------------------------------------------------------------------
  // public methods
  // --------------------------------------------------------------------------
  
  public Object clone()
  {
    // The clone gets its own copy of the whole block with no dependency, so it stays valid
    // independently of this image. rowBytes carries over.
    return new RawEncodedImage(makeAndCopyPtr(0,getSize()),getSize(),null,rowBytes);
  }
  /**
   * Gets a single byte from the RawEncodedImage at offset offset.
   * @param offset - the offset inside the image data
   */
  public byte getByte(int offset)
  {
    if (offset > getSize()-1 || offset < 0) throw new ArrayIndexOutOfBoundsException();
    return getByteAt(offset);
  }
  /**
   * Sets a single byte in the RawEncodedImage at offset offset.
   * @param offset - the offset inside the image data.
   * @param value - the new value.
   */
  public void setByte(int offset, byte value)
  {
    if (offset > getSize()-1 || offset < 0) throw new ArrayIndexOutOfBoundsException();
    setByteAt(offset,value);
  } 
  /**
   * Gets two bytes from the RawEncodedImage at offset offset.
   * @param offset - the offset inside the image data
   */
  public short getShort(int offset)
  {
    // The last valid start is size-2, so both bytes fit. With size 10, offset 8 is allowed and 9
    // is rejected.
    if (offset > getSize()-2 || offset < 0) throw new ArrayIndexOutOfBoundsException();
    return getShortAt(offset);
  }
  /**
   * Sets two bytes in the RawEncodedImage at offset offset.
   * @param offset - the offset inside the image data.
   * @param value - the new value.
   */
  public void setShort(int offset, short value)
  {
    if (offset > getSize()-2 || offset < 0) throw new ArrayIndexOutOfBoundsException();
    setShortAt(offset,value);
  }
  /**
   * Gets four bytes from the RawEncodedImage at offset offset.
   * @param offset - the offset inside the image data
   */
  public int getInt(int offset)
  {
    if (offset > getSize()-4 || offset < 0) throw new ArrayIndexOutOfBoundsException();
    return getIntAt(offset);
  }
  /**
   * Sets four bytes in the RawEncodedImage at offset offset.
   * @param offset - the offset inside the image data.
   * @param value - the new value.
   */
  public void setInt(int offset, int value)
  {
    if (offset > getSize()-4 || offset < 0) throw new ArrayIndexOutOfBoundsException();
    setIntAt(offset,value);
  }
  /**
   * Copies all ints of buffer into the RawEncodedImage starting at offset offset.
   */
  public void setInts(int offset,int[] buffer)
  {
    // The whole buffer must fit: offset plus 4 bytes per int at most size. With size 40 and 8
    // ints, offset may be at most 8.
    if (offset+buffer.length*4 > getSize() || offset < 0) throw new ArrayIndexOutOfBoundsException();
    copyArrayToPointer(buffer,0,_ID(),offset,buffer.length*4);
  }
  
  /**
   * Gets the rowBytes associated with this RawEncodedImage.
   * If the row bytes were not set or the RawEncodedImage
   * was not constructed from an image, the rowBytes will
   * be -1.
   * @return the number of bytes belonging to one row of
   * this image.
   */
  public int getRowBytes()
  {
    // -1 means the row length is unknown. It is set only by the rb constructors, fromPixMap or
    // setRowBytes.
    return rowBytes;
  }
  /**
   * Sets the rowBytes associated with this RawEncodedImage.
   * @param i - the number of bytes in a row.
   */
  public void setRowBytes(int i)
  {
    rowBytes = i;
  }
  
  // --------------------------------------------------------------------------
  // native methods
  // --------------------------------------------------------------------------
  
  private native static int GetPixBaseAddr(int qtobject);
  private native static short GetSpriteProperty(int qtobject,int property,int[] prop);
  private native static short getShortFromHandle(int handle,int offset);
  private native static int  getIntFromHandle(int handle,int offset);
  private native static void copyArrayToPointer(int[] buffer,int byteOffset,int ptr,int off,int length);
}
