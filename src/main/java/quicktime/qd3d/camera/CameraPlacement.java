/*
 * Holds a camera placement as nine 32-bit floats in a 36-byte native record: camera location at
 * offsets 0–8, point of interest at 12–20 and up vector at 24–32. Setters copy x, y and z of the
 * given objects into place, and getters rebuild Point3D or Vector3D values from the same offsets.
 * Serialization swaps each of the nine 4-byte words between native and big-endian order, matching
 * the flipAll32 descriptor the class reports.
 */
package quicktime.qd3d.camera;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.qd3d.math.Point3D;
import quicktime.qd3d.math.Vector3D;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;


public final class CameraPlacement extends QTByteObject
{
  
  private static boolean apriori = QTSession.apriori();  
  public static final int kNativeSize=36;
  private static final long serialVersionUID = -2481353228250322010L;
 
 	static {
    	// When QTSession.isCurrentOS(4) is true, class initialisation fails: the first use throws
    	// ExceptionInInitializerError and later uses throw NoClassDefFoundError.
    	if(QTSession.isCurrentOS(4)) 
      	  throw new QTRuntimeException("Unsupported OS");
  	}
  	
 	public static final EndianDescriptor getEndianDescriptor()
	{
	 	return EndianDescriptor.flipAll32;
	}   	
   
  public CameraPlacement()
  {
      super(kNativeSize); 
  }
  
  /**
   * Each argument is dereferenced, so a null one throws NullPointerException after the fields
   * before it are already written.
   */
  public CameraPlacement(Point3D cameraLocation, Point3D pointOfInterest,
			 Vector3D upVector)
  {
    this();
    setCameraLocation(cameraLocation);
    setPointOfInterest(pointOfInterest);
    setUpVector(upVector);
  }

	private CameraPlacement(byte[] data)
	{
		super(data);
	}
	
	 private void readObject(ObjectInputStream oin) throws IOException
  	{
		bytes = new byte[kNativeSize];
	    byte[] contents = new byte[kNativeSize];
	    
	    oin.readFully(contents);
	    // Converts word by word; offsets 0, 4, … 32 give exactly nine words because 36 is a
	    // multiple of 4.
	    for(int offset=0;offset<kNativeSize; offset+=4)
	    {
	    	setIntInArray(getBytes(), offset, EndianOrder.flipBigEndianToNative32(getIntFromArray(contents, offset)));
	    }
  	}
  	
	private void writeObject(ObjectOutputStream oout) throws IOException
  	{
  	    byte[] b = new byte[kNativeSize];
    	for(int offset=0; offset<kNativeSize; offset+=4) setIntInArray(b, offset, EndianOrder.flipNativeToBigEndian32(getIntFromArray(getBytes(), offset)));
    	oout.write(b);
  	}
  

  public Point3D getCameraLocation()
  {
    Point3D p = new Point3D();
    // Copies from offset 0 as many bytes as the new Point3D's own array holds; getPointOfInterest
    // does the same from offset 12.
    System.arraycopy(getBytes(), 0, p.getBytes(), 0, p.getBytes().length);    
    return p;
  }


  public Point3D getPointOfInterest()
  {
    Point3D p = new Point3D();
    System.arraycopy(getBytes(), 12, p.getBytes(), 0, p.getBytes().length);    
    return p;
  }


  public Vector3D getUpVector()
  {
    return new Vector3D(getFloatAt(24), getFloatAt(28), getFloatAt(32));
  }

  public void setCameraLocation(Point3D cameraLocation)
  {
	setFloatAt(0,cameraLocation.getX());
	setFloatAt(4,cameraLocation.getY());
	setFloatAt(8,cameraLocation.getZ());
  }

  public void setPointOfInterest(Point3D pointOfInterest)
  {
	setFloatAt(12,pointOfInterest.getX());
	setFloatAt(16,pointOfInterest.getY());
	setFloatAt(20,pointOfInterest.getZ());
  }

  public void setUpVector(Vector3D upVector)
  {
	setFloatAt(24,upVector.getX());
	setFloatAt(28,upVector.getY());
	setFloatAt(32,upVector.getZ());
  }

  public Object clone()
  {
	return new CameraPlacement(bytes);  
  }
  
  public String toString() {
    return super.toString() +
      "["+ "location=" + getCameraLocation() +
      ",interest=" + getPointOfInterest() +
      ",upVector=" + getUpVector() +
      "]";
  }

  private native static int getIntFromArray(byte arr[], int index);
  private native static void setIntInArray(byte arr[], int index, int value);
}
