/*
 * Stores the hither and yon values as two floats in an 8-byte native record, at offsets 0 and 4.
 * Serialization reads or writes those 8 bytes in big-endian order, flipping each 32-bit word
 * through EndianOrder with the flipAll32 descriptor.
 */
package quicktime.qd3d.camera;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.UtilException;


public final class CameraRange extends QTByteObject implements Cloneable
{

   private static boolean apriori = QTSession.apriori();
   public static final int kNativeSize=8;
   static final long serialVersionUID = -4968315887114751172L;

   static {
      if(QTSession.isCurrentOS(4))
            throw new QTRuntimeException("Unsupported OS");
   }

   public static final EndianDescriptor getEndianDescriptor()
   {
      return EndianDescriptor.flipAll32;
   }

   public CameraRange()
   {
      super(kNativeSize);
   }

   public CameraRange(float hither, float yon)
   {
      this();
      setHither(hither);
      setYon(yon);
   }

   private CameraRange(byte[] b)
   {
      super(b);
   }

   /**
    * Reads into a scratch instance, flips it to native order, then copies its 8 bytes into this
    * object's fresh array. If flipping throws UtilException, the stack trace is printed and the
    * bytes are copied unflipped.
    */
   private void readObject(ObjectInputStream oin) throws IOException
   {
      bytes = new byte[kNativeSize];
      CameraRange cr = new CameraRange();
      oin.readFully(cr.getBytes());
      try { EndianOrder.flipBigEndianToNative(cr, 0, getEndianDescriptor());
      } catch (UtilException e) {e.printStackTrace();}
      System.arraycopy(cr.getBytes(), 0, getBytes(), 0, bytes.length);
   }

   private void writeObject(ObjectOutputStream oout) throws IOException
   {
      // Flips a clone to big-endian and writes the clone's bytes; a UtilException is printed and
      // the bytes are written as they stand.
      CameraRange cr = (CameraRange)clone();
      try { EndianOrder.flipNativeToBigEndian(cr, 0, getEndianDescriptor());
      } catch (UtilException e) {e.printStackTrace();}

      oout.write(cr.getBytes());
   }

   public float getHither()
   {
      return getFloatAt(0);
   }


   public float getYon()
   {
      return getFloatAt(4);
   }


   public void setHither(float hither)
   {
      setFloatAt(0, hither);
   }


   public void setYon(float yon)
   {
      setFloatAt(4, yon);
   }


   public Object clone()
   {
      return new CameraRange(getBytes());
   }


}
