/*
 * Extends CameraData's record to 68 bytes and adds a field-of-view float at offset 60 and an
 * aspect-ratio float at offset 64. The three-argument constructor first copies the given camera's
 * bytes through setCameraBytes and then writes both floats.
 */
package quicktime.qd3d.camera;

import quicktime.QTRuntimeException;
import quicktime.QTSession;


public final class ViewAngleAspectCameraData extends CameraData
{
  private static boolean apriori = QTSession.apriori();
  public final static int kNativeSize = 68;
  static{
    if(QTSession.isCurrentOS(4)) throw new QTRuntimeException("Unsupported OS");
  }

  public ViewAngleAspectCameraData()
  {
    super(kNativeSize);
  }

  public ViewAngleAspectCameraData(CameraData cam, float fov, float aspect)
  {
    this();
    setCameraBytes(cam);
    setFov(fov);
    setAspectRatio(aspect);
  }

  private ViewAngleAspectCameraData(byte[] data)
  {
    super(data);
  }

  public float getFov()
  {
    return getFloatAt(60);
  }

  /**
   * Returns the float at offset 64, the same slot that setAspectRatio(float) writes.
   */
  public float setAspectRatio()
  {
    return getFloatAt(60+4);
  }

  public void setFov(float fov)
  {
    setFloatAt(60, fov);
  }

  public void setAspectRatio(float aspectRatio)
  {
    setFloatAt(60+4, aspectRatio);
  }

  public Object clone()
  {
    return new ViewAngleAspectCameraData(bytes);
  }

  private native static int getIntFromArray(byte arr[], int index);
  private native static void setIntInArray(byte arr[], int index, int value);
}
