/*
 * Wraps a video digitizer component so Java code can query and set its inputs, clipping, input
 * format and video standard. Each method passes the component's native id to a matching native VD
 * call, then hands the returned code to StdQTException.checkError, which turns an error into an
 * exception. Getters pass a one-element array that the native call fills, and return its value
 * only after the check passes.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

/** A VideoDigitizer is a component that allows a QuickTime application
	to capture frames of video data from a video source. */

public final class VideoDigitizer extends Component {
  private static boolean apriori = QTSession.apriori();
  /**
   * An id of 0 gives null instead of a wrapper; any other id is wrapped together with the given
   * container.
   */
  static VideoDigitizer makeVideoDigitizer(int id, Object container) {
    return id != 0 ? new VideoDigitizer(id, container) : null;
  }

  private VideoDigitizer(int id, Object container) {
    super(id, container);
  }

  public VideoDigitizer() throws QTException {
    this(0);
  }

  public VideoDigitizer(int flags) throws QTException {
    // 'vdig', the video digitizer component type
    super(1986292071, flags);
  }

  public int getNumberOfInputs() throws StdQTException {
	// The native call writes the count into this array; the short is widened to int on return.
	short[] vdInputs = new short[] { 0 };
	int err = VDGetNumberOfInputs(_ID(), vdInputs);
	StdQTException.checkError(err);
	return vdInputs[0];
  }
  public void setInput (int input) throws StdQTException {
	// The input index is cast to short, so values outside -32768..32767 wrap around; for example,
	// 65536 becomes 0.
	int err = VDSetInput(_ID(),(short) input);
	StdQTException.checkError(err);
  }
  public int getInput() throws StdQTException {
	short[] vdInput = new short[] {0};
	int err = VDGetInput(_ID(),vdInput);
	StdQTException.checkError(err);
	return vdInput[0];
  }
  public void setClipRgn (Region clipRgn) throws StdQTException {
	int err = VDSetClipRgn(_ID(),QTObject.ID(clipRgn)); 	
	StdQTException.checkError(err);
  }
  public void clearClipRgn (Region clipRgn) throws StdQTException {
	int err = VDClearClipRgn(_ID(),QTObject.ID(clipRgn));
	StdQTException.checkError(err);
  }
  public void setClipState(boolean clipState) throws StdQTException {
	// The boolean is passed as 1 for true and 0 for false.
	int err = VDSetClipState(_ID(), (short)(clipState ? 1:0));
	StdQTException.checkError(err);
  }
  public boolean getClipState() throws StdQTException {
	short[] clipState = new short[] {0};
	int err = VDGetClipState(_ID(),clipState);
	StdQTException.checkError(err);
	// Any nonzero state read back counts as true, not just 1.
	return (clipState[0] != 0);	
  }

  public DigitizerInfo getDigitizerInfo() throws StdQTException {
	DigitizerInfo vdDigitizerInfo = new DigitizerInfo();
	// The native call fills the DigitizerInfo's byte buffer in place, and the object is returned
	// only if checkError does not throw.
	int err = VDGetDigitizerInfo(_ID(), vdDigitizerInfo.getBytes());
	StdQTException.checkError(err);
	return vdDigitizerInfo;
  }
  public int getInputFormat(int input) throws StdQTException {
	short[] vdInputFormat = new short[] {0};
	int err = VDGetInputFormat(_ID(), (short)input, vdInputFormat);
	StdQTException.checkError(err);
	return vdInputFormat[0];
  }

  /*
	Sets the video standard of the input, such as PAL or NTSC.
	@param standardID the constant for the standard
	*/
  public void setInputStandard(int standardID) throws StdQTException {
	// The standard id is cast to short, the same way as the input index in setInput.
	int err = VDSetInputStandard(_ID(),(short)standardID);
	StdQTException.checkError(err);
  }
  private static native int VDGetNumberOfInputs(int id, short[] vdInputs);
  private static native int VDSetInput(int id, short vdInput);
  private static native int VDGetInput(int id, short[] vdInput);
  private static native int VDSetClipRgn(int id, int clipRgn);
  private static native int VDClearClipRgn(int id, int clipRgn);
  private static native int VDSetClipState(int id, short clipState);
  private static native int VDGetClipState(int id, short[] clipState);
  private static native int VDGetDigitizerInfo(int id, byte[] vdDigitizerInfo);
  private static native int VDGetInputFormat(int id, short input, short[] vdInputFormat);
  private static native int VDSetInputStandard(int id, short standardID);
}
