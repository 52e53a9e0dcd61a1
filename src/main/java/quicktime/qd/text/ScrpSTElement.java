/*
 * Wraps a fixed 20-byte native record of text style data: a 32-bit start character, 16-bit height,
 * ascent, font and script size, a face byte followed by a zero byte, and a 6-byte color. Accessors
 * read and write the fields at fixed offsets of the inherited bytes array, in native byte order.
 * Java serialization writes the same 20 bytes field by field in big-endian order, and readObject
 * converts them back, so the stream layout does not depend on the host.
 */
package quicktime.qd.text;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.qd.QDColor;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;


public final class ScrpSTElement extends QTByteObject 
{
  private static boolean apriori = QTSession.apriori();
  public static final int kNativeSize = 20;
  /**
   * Cached descriptor; it stays null until getEndianDescriptor first builds it.
   */
  private static EndianDescriptor ed;
  private static final long serialVersionUID=939259602280929910L;	
 
 	/**
 	 * Each call builds a new descriptor from four flip specs; getEndianDescriptor keeps the first
 	 * one it gets.
 	 */
 	protected static EndianDescriptor makeED()
 	{
  		EndianDescriptor ed = new EndianDescriptor(0);
  		ed.addFlipSpec(new EndianFlipSpec(0, 4, 1));
  		ed.addFlipSpec(new EndianFlipSpec(4, 2, 3));
  		ed.addFlipSpec(new EndianFlipSpec(12, 2, 1));
  		ed.addFlipSpec(new EndianFlipSpec(14, 2, 3));
  		return ed; 
 	}
 	
 	public static EndianDescriptor getEndianDescriptor()
	{
		// Lazy build: the first caller creates the descriptor, and later callers get that same
		// instance.
		if(ed == null) ed = makeED();
		return ed;
	}
  
  public ScrpSTElement()
  {
    super(kNativeSize);
  }

	
  private ScrpSTElement(byte[] data)
  {
    super(data);
  }

  /**
   * Fills a fresh native array from exactly 20 big-endian bytes; readFully throws EOFException if
   * the stream ends sooner. Byte 10 is copied as is because a single byte has no order, and byte
   * 11 stays 0 from array creation.
   */
  private void readObject(ObjectInputStream oin) throws IOException
  {
    bytes = new byte[kNativeSize];
    byte[] contents = new byte[kNativeSize];
    oin.readFully(contents);
    setIntInArray(bytes, 0, EndianOrder.flipBigEndianToNative32(getIntFromArray(contents, 0)));
    setShortInArray(bytes, 4,  EndianOrder.flipBigEndianToNative16(getShortFromArray(contents, 4)));
    setShortInArray(bytes, 6, EndianOrder.flipBigEndianToNative16(getShortFromArray(contents, 6)));
    setShortInArray(bytes, 8,  EndianOrder.flipBigEndianToNative16(getShortFromArray(contents, 8)));
    bytes[10] = contents[10];
    setShortInArray(bytes, 12,  EndianOrder.flipBigEndianToNative16(getShortFromArray(contents, 12)));
    setShortInArray(bytes, 14,  EndianOrder.flipBigEndianToNative16(getShortFromArray(contents, 14)));
    setShortInArray(bytes, 16,  EndianOrder.flipBigEndianToNative16(getShortFromArray(contents, 16)));
    setShortInArray(bytes, 18,  EndianOrder.flipBigEndianToNative16(getShortFromArray(contents, 18)));
  }
  
  private void writeObject(ObjectOutputStream oout) throws IOException
  {
	// Each multi-byte field is flipped to big-endian into a scratch array, and byte 11 of the
	// output is left 0.
	byte[] b = new byte[kNativeSize];
    setIntInArray(b, 0, EndianOrder.flipNativeToBigEndian32(getIntFromArray(bytes, 0)));
    setShortInArray(b, 4,  EndianOrder.flipNativeToBigEndian16(getShortFromArray(bytes, 4)));
    setShortInArray(b, 6, EndianOrder.flipNativeToBigEndian16(getShortFromArray(bytes, 6)));
    setShortInArray(b, 8,  EndianOrder.flipNativeToBigEndian16(getShortFromArray(bytes, 8)));
    b[10] = bytes[10];
    setShortInArray(b, 12,  EndianOrder.flipNativeToBigEndian16(getShortFromArray(bytes, 12)));
    setShortInArray(b, 14,  EndianOrder.flipNativeToBigEndian16(getShortFromArray(bytes, 14)));
    setShortInArray(b, 16,  EndianOrder.flipNativeToBigEndian16(getShortFromArray(bytes, 16)));
    setShortInArray(b, 18,  EndianOrder.flipNativeToBigEndian16(getShortFromArray(bytes, 18)));
	oout.write(b);
  }
  
  public Object clone()
  {
	return  new ScrpSTElement(getBytes());
  }

  public void setColor(QDColor color)
  {
    // A null color stores -1 in all three color shorts. Otherwise six bytes from getRGBColor are
    // copied to offsets 14–19, and arraycopy throws if that array is shorter than six.
    if(color == null) {
      setShortAt(14, (short) -1);
      setShortAt(16, (short) -1);
      setShortAt(18, (short) -1);
    } 
    else  System.arraycopy(color.getRGBColor(), 0, bytes, 14, 6);    
  }
  
  public QDColor getColor()
  {
    byte[] c = new byte[6];
    System.arraycopy(bytes, 14, c, 0, 6);
   return QDColor.fromArray(c, 6);
  }


  public void setScriptSize(int sSize)
  {
    // Only the low 16 bits are kept: setScriptSize(70000) stores 70000 - 65536 = 4464, and any
    // value above 32767 reads back negative.
    setShortAt(12, (short) sSize);
  }
  
  public int getScriptSize()
  {
    return (int)getShortAt(12);
  }


  public void setFace(int face)
  {
    // The face occupies byte 10 alone, and byte 11 is reset to zero on each call.
    setByteAt(10, (byte) face);
    setByteAt(11, (byte) 0);
  }
  
  public int getFace()
  {
    // Reads byte 10 through QTUtils.UByte2Int; setFace(0x1FF) keeps only 0xFF in that byte.
    return QTUtils.UByte2Int(getByteAt(10));
  }


  public void setFont(int font)
  {
    setShortAt(8, (short) font);
  }
  
  public int getFont()
  {
    return (int)getShortAt(8);
  }


  public void setAscent(int ascent)
  {
    setShortAt(6, (short) ascent);
  }
  
  public int getAscent()
  {
    return (int)getShortAt(6);
  }


  public void setHeight(int height){
    setShortAt(4, (short) height);
  }

  public int getHeight()
  {
    return (int)getShortAt(4);
  }


  /**
   * This is the record's one 32-bit field, and it fills offsets 0–3.
   */
  public void setStartChar(int startChar)
  {
    setIntAt(0, startChar);
  }

  public int getStartChar()
  {
    return getIntAt(0);
  }


  
  public String toString() {
    return getClass().getName() +
      "[" +
      ",startChar="  + getStartChar() +
      ",getHeight="  + getHeight() +
      ",getAscent="  + getAscent() +
      ",getFont="    + getFont() +
      ",getFace="    + getFace() +
      ",getSize=" + getSize() +
      ",getColor="  + getColor() +
      "]";
  }

  /**
   * Native helpers that move raw 32- and 16-bit values between byte arrays and Java ints and
   * shorts; only readObject and writeObject call them, to convert byte order.
   */
  private native static int getIntFromArray(byte arr[], int index);
  private native static void setIntInArray(byte arr[], int index, int value);
  private native static short getShortFromArray(byte arr[], int index);
  private native static void setShortInArray(byte arr[], int index, short value);
}
