/*
 * Describes a camera view port as four floats in a 16-byte native record: origin x and y at
 * offsets 0 and 4, width at 8 and height at 12. The setters take the origin's coordinates through
 * QDPoint.getXF and getYF. Serialization follows the CameraRange pattern: readObject flips a
 * scratch copy from big-endian to native and copies it in, and writeObject flips a clone to
 * big-endian and writes it. A UtilException from either flip is only printed.
 */
package quicktime.qd3d.camera;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.qd.QDPoint;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.UtilException;


public final class  CameraViewPort extends QTByteObject implements Cloneable
{
  private static boolean apriori = QTSession.apriori();  
  public static final int kNativeSize=16;	
  static final long serialVersionUID = -480864256741555003L;
  
   static {
     	if(QTSession.isCurrentOS(4))
     		  throw new QTRuntimeException("Unsupported OS");
   }
   
  public static final EndianDescriptor getEndianDescriptor()
  {
	 	return EndianDescriptor.flipAll32;
  }   	
  
  public CameraViewPort()
  {
   super(kNativeSize);  
  }
  
  /**
   * A null origin throws NullPointerException inside setOrigin, before width and height are set.
   */
  public CameraViewPort(QDPoint origin, float width, float height)
  {
    this();
    setOrigin(origin);
    setWidth(width);
    setHeight(height);
  }

  protected CameraViewPort(byte[] data)
  {
    super(data);
  }
  
 	private void readObject(ObjectInputStream oin) throws IOException
  	{
      bytes = new byte[kNativeSize];
      CameraViewPort v = new CameraViewPort();
      
      oin.readFully(v.getBytes());
      
      try { EndianOrder.flipBigEndianToNative(v, 0, getEndianDescriptor());
      		} catch(UtilException e){e.printStackTrace(); }      		
  	  System.arraycopy(v.getBytes(), 0, getBytes(), 0, bytes.length);	  
  	}
  	
   private void writeObject(ObjectOutputStream oout) throws IOException
   {
    	CameraViewPort v = (CameraViewPort) clone();
      	try { EndianOrder.flipNativeToBigEndian(v, 0, getEndianDescriptor());
      		} catch(UtilException e){e.printStackTrace(); }
    	oout.write(v.getBytes());
   }
   
  public QDPoint getOrigin()
  {
  return QDPoint.fromArray(getBytes(),-8);  
  }


  public float getWidth()
  {
    return getFloatAt(8);  
  }


  public float getHeight()
  {
    return getFloatAt(12);  
  }


  public void setOrigin(QDPoint origin)
  {
    setFloatAt(0,origin.getXF());
    setFloatAt(4,origin.getYF());        
  }


  public void setWidth(float width)
  {
    setFloatAt(8,width);
  }


  public void setHeight(float height)
  {
   setFloatAt(12,height);
  }
  
  public Object clone()
  {
  return new CameraViewPort(bytes);  
  }
  
  /**
   * Returns only the class name; no field values appear.
   */
  public String toString()
  {
    return  getClass().getName();  
  }
  
}
