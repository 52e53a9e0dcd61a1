package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;

/**
 * This class wraps a native memory block, addressed by an int ID, together with its byte size.
 * Public copy methods check bounds, while the protected single-value accessors do not.
 */
public class QTPointerRef extends QTObject
{
  // --------------------------------------------------------------------------
  // private members
  // --------------------------------------------------------------------------
  
  private transient int size;
  
  // --------------------------------------------------------------------------
  // constructors
  // --------------------------------------------------------------------------
  /**
   * The default constructor. Allocates a QTPointerRef of specified size.
   * If the clear parameter is true, the QTPointerRef is filled with zeros.
   */
  protected QTPointerRef(int byteCount,boolean clear) throws QTException
  {
    // This constructor owns the new block. allocate throws error -108 if the block comes back as
    // zero, and MemError is checked only after the delegating call, because this(...) has to be
    // the first statement.
    this(allocate(byteCount,clear),byteCount,null);
    UtilException.checkError(MemError());
  }
  /**
   * The constructor used by pointer subclasses for all QuickTime objects
   * that return pointers
   * @param qtobject - the pointer reference
   * @param size - the size of the object in memory
   * @param dependency - the dependent object, null if none
   */
  protected QTPointerRef(int qtobject, int size, Object dependency)
  {  
    super(qtobject,dependency);
    // A negative size is rejected only after super has taken the native block, so the block is
    // disposed first and then the exception is thrown. A failure during that disposal is
    // swallowed, so the caller always sees ArrayIndexOutOfBoundsException.
    if (size < 0) {
      try {
        disposeQTObject();
      }
      catch( QTException e ) {}
      throw new ArrayIndexOutOfBoundsException();
    }
    this.size = size;
  }
  
  // --------------------------------------------------------------------------
  // public methods
  // --------------------------------------------------------------------------
  
  /**
   * Gets the size of the QTPointer in bytes.
   * @return the size of the QTPointer in bytes
   */
  public int getSize()
  {
    return size;
  }
  /**
   * Returns the contents of the QTPointer as an array of bytes.
   * @return the contents of the QTPointer as an array of bytes
   */
  public byte[] getBytes()
  {
    // A zero-size block yields an empty array.
    byte[] array = new byte[size];
    getBytesAt(0,size,array,0);
    return array;
  }
  /**
   * Gets up to length bytes starting at offset offset from the QTPointer 
   * into the array bytes starting at position startIndex.
   * @param offset - the offset inside the QTPointer
   * @param length - the number of bytes to copy
   * @param bytes - the output array
   */
  protected void getBytesAt(int offset, int length, byte[] bytes, int startIndex)
  {
    // No bounds check happens here. Callers must keep offset+length within size and within the
    // array.
    copyPointerToArray(_ID(),offset,bytes,startIndex,length);
  }
  /**
   * Sets up to length bytes starting at position startIndex in the array bytes
   * into the QTPointer starting at the position offset in the pointer.
   * @param offset - the offset inside the QTPointer
   * @param length - the number of bytes to copy
   * @param bytes - the input array
   */
  protected void setBytesAt(int offset, int length, byte[] bytes, int startIndex)
  {
    copyArrayToPointer(bytes,startIndex,_ID(),offset,length);
  }
  /**
   * Gets up to length bytes from the Pointer at offset offset
   * and stores them in the byte array 
   * buffer starting at position byteOffset.
   */
  public final void copyToArray(int offset,byte[] buffer,int byteOffset,int length)
  {
    // Every public copy is checked by QTUtils.doBoundsChecks with the element width (1, 2, 4 or 8)
    // before any native call is made. The protected helpers below do no checking of their own.
    QTUtils.doBoundsChecks(_ID(),offset,size,length,1,byteOffset,buffer.length);
  	getBytesAt(offset,length,buffer,byteOffset);
  }
  /**
   * Gets up to length * 2 bytes from the Pointer at offset offset
   * converts them to shorts, and stores them in the short array 
   * buffer starting at position byteOffset.
   */
  public final void copyToArray(int offset,short[] buffer,int byteOffset,int length)
  {
    QTUtils.doBoundsChecks(_ID(),offset,size,length,2,byteOffset,buffer.length);
  	// The pointer offset stays in bytes, but byteOffset and length count array elements and are
  	// scaled by the element width before the native copy. For example, byteOffset 3 and length 5
  	// in a short array start at array byte 6 and move 10 bytes.
  	copyPointerToArray(_ID(),offset,buffer,byteOffset*2,length*2);
  }
  /**
   * Gets up to length * 2 bytes from the Pointer at offset offset
   * converts them to chars, and stores them in the char array 
   * buffer starting at position byteOffset.
   */
  public final void copyToArray(int offset,char[] buffer,int byteOffset,int length)
  {
    QTUtils.doBoundsChecks(_ID(),offset,size,length,2,byteOffset,buffer.length);
    copyPointerToArray(_ID(),offset,buffer,byteOffset*2,length*2);
  }
  /**
   * Gets up to length * 4 bytes from the Pointer at offset offset
   * converts them to ints, and stores them in the int array 
   * buffer starting at position byteOffset.
   */
  public final void copyToArray(int offset,int[] buffer,int byteOffset,int length)
  {
    QTUtils.doBoundsChecks(_ID(),offset,size,length,4,byteOffset,buffer.length);
  	// The elements are 4 bytes wide, so length 5 ints moves 20 bytes, starting at array byte
  	// byteOffset*4.
  	copyPointerToArray(_ID(),offset,buffer,byteOffset*4,length*4);
  }
  /**
   * Gets up to length * 4 bytes from the Pointer at offset offset
   * converts them to floats, and stores them in the float array 
   * buffer starting at position byteOffset.
   */
  public final void copyToArray(int offset,float[] buffer,int byteOffset,int length)
  {
    QTUtils.doBoundsChecks(_ID(),offset,size,length,4,byteOffset,buffer.length);
  	copyPointerToArray(_ID(),offset,buffer,byteOffset*4,length*4);
  }
  /**
   * Gets up to length * 8 bytes from the Pointer at offset offset
   * converts them to longs, and stores them in the long array 
   * buffer starting at position byteOffset.
   */
  public final void copyToArray(int offset,long[] buffer,int byteOffset,int length)
  {
    QTUtils.doBoundsChecks(_ID(),offset,size,length,8,byteOffset,buffer.length);
  	// The elements are 8 bytes wide, so byteOffset 2 starts at array byte 16, and length 3 moves
  	// 24 bytes.
  	copyPointerToArray(_ID(),offset,buffer,byteOffset*8,length*8);
  }
  /**
   * Gets up to length * 8 bytes from the Pointer at offset offset
   * converts them to doubles, and stores them in the double array 
   * buffer starting at position byteOffset.
   */
  public final void copyToArray(int offset,double[] buffer,int byteOffset,int length)
  {
    QTUtils.doBoundsChecks(_ID(),offset,size,length,8,byteOffset,buffer.length);
  	copyPointerToArray(_ID(),offset,buffer,byteOffset*8,length*8);
  }
  /**
   * Converts up to length * 1 bytes from byte array buffer 
   * and stores them at the offset offset of the Pointer.
   */
  public final void copyFromArray(int offset,byte[] buffer,int byteOffset,int length)
  {
	QTUtils.doBoundsChecks(_ID(),offset,size,length,1,byteOffset,buffer.length);
    setBytesAt(offset,length,buffer,byteOffset);
  }
  /**
   * Converts up to length * 2 bytes from short array buffer 
   * and stores them at the offset offset of the Pointer.
   */
  public final void copyFromArray(int offset,short[] buffer,int byteOffset,int length)
  {
    QTUtils.doBoundsChecks(_ID(),offset,size,length,2,byteOffset,buffer.length);
  	copyArrayToPointer(buffer,byteOffset*2,_ID(),offset,length*2);
  }
  /**
   * Converts up to length * 2 bytes from char array buffer 
   * and stores them at the offset offset of the Pointer.
   */
  public final void copyFromArray(int offset,char[] buffer,int byteOffset,int length)
  {
  	QTUtils.doBoundsChecks(_ID(),offset,size,length,2,byteOffset,buffer.length);
    copyArrayToPointer(buffer,byteOffset*2,_ID(),offset,length*2);
  }
  /**
   * Converts up to length * 4 bytes from int array buffer 
   * and stores them at the offset offset of the Pointer.
   */
  public final void copyFromArray(int offset,int[] buffer,int byteOffset,int length)
  {
    QTUtils.doBoundsChecks(_ID(),offset,size,length,4,byteOffset,buffer.length);
  	copyArrayToPointer(buffer,byteOffset*4,_ID(),offset,length*4);
  }
  /**
   * Converts up to length * 4 bytes from float array buffer 
   * and stores them at the offset offset of the Pointer.
   */
  public final void copyFromArray(int offset,float[] buffer,int byteOffset,int length)
  {
  	QTUtils.doBoundsChecks(_ID(),offset,size,length,4,byteOffset,buffer.length);
  	copyArrayToPointer(buffer,byteOffset*4,_ID(),offset,length*4);
  }
  /**
   * Converts up to length * 8 bytes from long array buffer 
   * and stores them at the offset offset of the Pointer.
   */
  public final void copyFromArray(int offset,long[] buffer,int byteOffset,int length)
  {
  	QTUtils.doBoundsChecks(_ID(),offset,size,length,8,byteOffset,buffer.length);
    copyArrayToPointer(buffer,byteOffset*8,_ID(),offset,length*8);
  }
  /**
   * Converts up to length * 8 bytes from double array buffer 
   * and stores them at the offset offset of the Pointer.
   */
  public final void copyFromArray(int offset,double[] buffer,int byteOffset,int length)
  {
  	QTUtils.doBoundsChecks(_ID(),offset,size,length,8,byteOffset,buffer.length);
  	copyArrayToPointer(buffer,byteOffset*8,_ID(),offset,length*8);
  }
  /**
   * Returns a String representation of this QTPointerRef.
   * @return a String representation of this QTPointerRef.
   */
  public String toString()
  {
    return super.toString()+"[size="+getSize()+"]";
  }
  /**
   * Allocates a new pointer and copies this pointer's data into it.
   * @param offset - the offset inside the QTPointer of the copied data
   * @param newSize - the new size
   * @return the ID of the new pointer
   */
  protected int makeAndCopyPtr(int offset, int newSize)
  {
    QTUtils.checkQTObjectSizeAndOffset(this,offset,newSize,null);
    int ptr;
    try {
      ptr = allocate(newSize,false);
    } catch (UtilException e) {
      // allocate's checked UtilException is wrapped as unchecked, because this method declares no
      // exceptions.
      throw new QTRuntimeException(e);
    }
    // The source address is this block's address plus offset. The checks above must hold before
    // the raw move. The returned pointer has no owner yet, so the caller must wrap it or dispose
    // of it.
    BlockMove(_ID()+offset,ptr,newSize);
    return ptr;
  }
  /**
   * Gets a single byte from pointer at offset offset.
   */
  protected byte getByteAt(int offset)
  {
    // Unchecked: offset must lie within 0..size-1. The wider accessors below need offset+width <=
    // size.
    return getByteFromPointer(_ID(),offset);
  }
  /**
   * Gets two bytes from pointer at offset offset.
   */
  protected short getShortAt(int offset)
  {
    return getShortFromPointer(_ID(),offset);
  }
  /**
   * Gets four bytes from pointer at offset offset.
   */
  protected int getIntAt(int offset)
  {
    return getIntFromPointer(_ID(),offset);
  }
  /**
   * Gets eight bytes from pointer at offset offset.
   */
  protected long getLongAt(int offset)
  {
    return getLongFromPointer(_ID(),offset);
  }
  /**
   * Gets four bytes from pointer at offset offset.
   */
  protected float getFloatAt(int offset)
  {
    return getFloatFromPointer(_ID(),offset);
  }
  /**
   * Gets eight bytes from pointer at offset offset.
   */
  protected double getDoubleAt(int offset)
  {
    return getDoubleFromPointer(_ID(),offset);
  }
  /**
   * Sets a single byte at pointer offset offset.
   */
  protected void setByteAt(int offset, byte value)
  {
    setByteInPointer(_ID(),offset,value);
  }
  /**
   * Sets two bytes at pointer offset offset.
   */
  protected void setShortAt(int offset, short value)
  {
    setShortInPointer(_ID(),offset,value);
  }
  /**
   * Sets four bytes at pointer offset offset.
   */
  protected void setIntAt(int offset, int value)
  {
    setIntInPointer(_ID(),offset,value);
  }
  /**
   * Sets eight bytes at pointer offset offset.
   */
  protected void setLongAt(int offset, long value)
  {
    setLongInPointer(_ID(),offset,value);
  }
  /**
   * Sets four bytes at pointer offset offset.
   */
  protected void setFloatAt(int offset, float value)
  {
    setFloatInPointer(_ID(),offset,value);
  }
  /**
   * Sets eight bytes at pointer offset offset.
   */
  protected void setDoubleAt(int offset, double value)
  {
    setDoubleInPointer(_ID(),offset,value);
  }  
  /**
   * Returns the number of bytes before the first 0-byte starting at
   * pointer offset optr.
   * @param optr - the index to start at
   * @return the number of non-zero bytes from offset optr up to the first 0-byte or the end of the pointer.
   */
  protected int strlen(int optr)
  {
    int len = 0;
    // The scan stops at size, so a block without a zero byte yields size - optr rather than
    // reading past the end. An optr at or past size yields 0.
    while(optr < size && getByteAt(optr++)!=(byte)0) {
      len++;
    }
    return len;
  }
  /**
   * Gets a NUL-terminated C string at the offset offset
   */
  protected String getCStringAt(int offset) throws UtilException
  {
    int len = strlen(offset);
    // strlen never exceeds size - offset, so this check only triggers when offset lies past the
    // end. Example: with size 8 and offset 10, len is 0, which exceeds -2.
    if (len > getSize() - offset) throw new UtilException(-50);
    byte buf[] = new byte[len];
    getBytesAt(offset,len,buf,0);
    // Bytes are decoded with the platform default charset. The terminating zero is not included.
    return new String(buf);
  }
  /**
   * Sets a C string (NUL-terminated) at pointer
   * offset offset.
   */
  protected void setCStringAt(int offset, int length, String s) throws UtilException
  {
    int len = Math.min(length,s.length());
    // One extra byte is reserved for the terminating zero. With size 10 and offset 0, len may be
    // at most 9. len counts chars of s, but it is then used as a byte count into s.getBytes().
    if (len+offset >= getSize()) throw new UtilException(-50);
    setBytesAt(offset,len,s.getBytes(),0);
    setByteAt(offset+len,(byte)0);
  }
  /**
   * Gets a Pascal String at the offset offset
   */
  protected String getPStringAt(int offset) throws UtilException
  {
    // the length byte is unsigned (0..255)
    int sz = getByteAt(offset++) & 0xFF;
    // offset now points past the length byte, so sz must fit in the remaining bytes. Example: with
    // size 5 at offset 0, the length byte may be at most 4.
    if (sz > getSize() - offset) throw new UtilException(-50);
    byte buf[] = new byte[sz];
    getBytesAt(offset,sz,buf,0);
    return new String(buf);    
  }
  /**
   * Sets a Pascal String at the offset offset
   */
  protected void setPStringAt(int offset, int length, String s) throws UtilException
  {
    // The length has to fit in the single leading length byte, so it is capped at 255.
    int len = Math.min(Math.min(length,s.length()),255);
    // This needs room for the length byte plus len bytes. With size 10 and offset 2, len may be at
    // most 7.
    if (len+offset >= getSize()) throw new UtilException(-50);
    setByteAt(offset++,(byte)len);
    setBytesAt(offset,len,s.getBytes(),0);
  } 
  // --------------------------------------------------------------------------
  // private methods
  // --------------------------------------------------------------------------
  
  private static int allocate(int size,boolean clear) throws UtilException
  {
    // Under security restrictions the caller's choice is overridden and the block is always
    // zero-filled, so newly allocated memory never exposes earlier contents through the getters.
    if (QTSession.hasSecurityRestrictions())
      clear=true;
    int ptr = clear ? NewPtrClear(size) : NewPtr(size);
    if (ptr==0) throw new UtilException(-108);
    return ptr;
  }
  
  // --------------------------------------------------------------------------
  // native methods
  // --------------------------------------------------------------------------
  
  private native static void   BlockMove(int src,int dest,int size);
  private native static short  MemError();
  private native static int    NewPtrClear(int size);
  private native static int    NewPtr(int size);
  
  private native static void copyPointerToArray(int ptr,int off,byte[] buffer,int byteOffset,int length);
  private native static void copyPointerToArray(int ptr,int off,short[] buffer,int byteOffset,int length);
  private native static void copyPointerToArray(int ptr,int off,char[] buffer,int byteOffset,int length);
  private native static void copyPointerToArray(int ptr,int off,int[] buffer,int byteOffset,int length);
  private native static void copyPointerToArray(int ptr,int off,float[] buffer,int byteOffset,int length);
  private native static void copyPointerToArray(int ptr,int off,long[] buffer,int byteOffset,int length);
  private native static void copyPointerToArray(int ptr,int off,double[] buffer,int byteOffset,int length);
  private native static void copyArrayToPointer(byte[] buffer,int byteOffset,int ptr,int off,int length);
  private native static void copyArrayToPointer(short[] buffer,int byteOffset,int ptr,int off,int length);
  private native static void copyArrayToPointer(char[] buffer,int byteOffset,int ptr,int off,int length);
  private native static void copyArrayToPointer(int[] buffer,int byteOffset,int ptr,int off,int length);
  private native static void copyArrayToPointer(float[] buffer,int byteOffset,int ptr,int off,int length);
  private native static void copyArrayToPointer(long[] buffer,int byteOffset,int ptr,int off,int length);
  private native static void copyArrayToPointer(double[] buffer,int byteOffset,int ptr,int off,int length);
	
  private native static byte getByteFromPointer(int ptr,int off);
  private native static short getShortFromPointer(int ptr,int off);
  private native static int getIntFromPointer(int ptr,int off);
  private native static long getLongFromPointer(int ptr,int off);
  private native static double getDoubleFromPointer(int ptr,int off);
  private native static float getFloatFromPointer(int ptr,int off);
	
  private native static void setByteInPointer(int ptr,int off,byte b);
  private native static void setShortInPointer(int ptr,int off,short s);
  private native static void setIntInPointer(int ptr,int off,int i);
  private native static void setLongInPointer(int ptr,int off,long l);
  private native static void setFloatInPointer(int ptr,int off,float f);
  private native static void setDoubleInPointer(int ptr,int off,double d);
}
