/*
 * Wraps the native media handler of a time code media track and forwards each call to a native
 * routine keyed by the handler ID from _ID(). Time code definitions, times and text options cross
 * the boundary as byte arrays from their getBytes(). Results come back through one-element arrays
 * or buffers allocated by the caller. Every native status code goes through
 * StdQTException.checkError, so a nonzero status surfaces as an exception rather than a return
 * value. Instances are made only through fromMedia, which obtains the handler before wrapping it.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.TimeCodeMedia;
import quicktime.std.movies.media.UserData;
import quicktime.std.movies.media.VisualMediaHandler;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;

public final class TimeCoder extends VisualMediaHandler {

	/**
	 * Evaluated once at class initialization, before any instance exists.
	 */
	private static boolean apriori = QTSession.apriori();

	public static TimeCoder fromMedia(TimeCodeMedia media) throws StdQTException {
		// The handler ID is fetched and the movies error is checked before wrapping, so a failed
		// lookup throws instead of producing a TimeCoder around a bad ID.
		int mh = GetMediaHandler(QTObject.ID(media));
		StdQTException.checkError(GetMoviesError());
		return new TimeCoder(mh, media);
	}
	private TimeCoder(int id, Object ref) {
		super(id, ref);
	}

	public TimeCodeInfo getCurrent() throws QTException {
		return QTHandle.fromTimeCoderCurrent(this);
	}
	public TimeCodeInfo getAtTime(int atTime) throws QTException {
		return QTHandle.fromTimeCoderTime(this, atTime);
	}
	public String timeCodeToString(TimeCodeDef td, TimeCodeTime tcTime) throws StdQTException {
		// The native call writes a length-prefixed string: byte 0 holds the length and the
		// characters follow, so a reply with out[0] = 8 yields the eight bytes at indexes 1
		// through 8.
		byte[] out = new byte[256];
		StdQTException.checkError(TCTimeCodeToString(_ID(), td.getBytes(), tcTime.getBytes(), out));
		return new String(out, 1, out[0]);
	}
	public String timeCodeToString(TimeCodeDef td, int frameNumber) throws StdQTException {
		byte[] out = new byte[256];
		// The frame number is boxed in a one-element array to select the native overload that
		// formats from a frame count instead of a time code time.
		int[] fn = new int[]{frameNumber};
		StdQTException.checkError(TCTimeCodeToString(_ID(), td.getBytes(), fn, out));
		return new String(out, 1, out[0]);
	}
	public int toFrameNumber(TimeCodeTime tcTime, TimeCodeDef td) throws StdQTException {
		// One-element out-parameter that the native call fills with the frame number.
		int[] fn = new int[1]; 
		StdQTException.checkError(TCTimeCodeToFrameNumber(_ID(), td.getBytes(), tcTime.getBytes(), fn));
		return fn[0]; 
	}
	public TimeCodeTime toTimeCode(int frameNumber, TimeCodeDef td) throws StdQTException {
		// This object's bytes are the output buffer of the conversion, so the same instance is
		// returned once the status check passes.
		TimeCodeTime time = new TimeCodeTime();
		StdQTException.checkError(TCFrameNumberToTimeCode(_ID(), frameNumber, td.getBytes(), time.getBytes()));
		return time;
	}
	public QTHandle getSourceRef(TimeCodeDescription d) throws QTException{
		return QTHandle.fromTimeCoderSource(this, d);
	}	
	public UserData getUserDataSourceRef(TimeCodeDescription d) throws QTException {
		return UserData.fromTimeCoderSource(this, d);
	}
	public void setSourceRef(TimeCodeDescription desc, QTHandleRef h) throws StdQTException{		
		// Both source-reference setters share this native routine, and only the kind of object
		// whose ID is passed differs: a plain handle here, user data below.
		StdQTException.checkError(TCSetSourceRef(_ID(), QTObject.ID(desc), QTObject.ID(h)));
	}
	public void setUserDataSourceRef(TimeCodeDescription desc, UserData u) throws StdQTException {
		StdQTException.checkError(TCSetSourceRef(_ID(), QTObject.ID(desc), QTObject.ID(u)));
	}
	public void setFlags(int flags, int flagsMask) throws StdQTException {
		// The flags and the mask go to the native call together; getFlags reads back the combined
		// value.
		StdQTException.checkError(TCSetTimeCodeFlags(_ID(), flags, flagsMask));
	}
	public int getFlags() throws StdQTException {
		int[] out = new int[1]; 
		StdQTException.checkError(TCGetTimeCodeFlags(_ID(), out));
		return out[0];
	}
	public void setDisplayOptions(TCTextOptions tto) throws StdQTException {
		// Options cross as the byte form of TCTextOptions; getDisplayOptions fills a fresh
		// instance's bytes the same way.
		StdQTException.checkError(TCSetDisplayOptions(_ID(), tto.getBytes()));
	}
	public TCTextOptions getDisplayOptions() throws StdQTException {
		TCTextOptions tto = new TCTextOptions();
		StdQTException.checkError(TCGetDisplayOptions(_ID(), tto.getBytes()));
		return tto;
	}

	private static native int GetMediaHandler(int id);
	private static native short GetMoviesError();
	private static native int TCTimeCodeToString(int id, byte[] timeCodeDef, byte[] timeCodeTime,
	                                             byte[] returnedString);
	private static native int TCTimeCodeToString(int id, byte[] timeCodeDef, int[] frameNumber, 
	                                             byte[] returnedString);
    private static native int TCTimeCodeToFrameNumber(int id, byte[] timeCodeDef, byte[] timeCodeTime, 
	                                                  int[] frameNumber);
    private static native int TCFrameNumberToTimeCode(int id, int frameNumber, byte[] timeCodeDef, 
	                                                  byte[] timeCodeTime);
	private static native int TCSetSourceRef(int id, int desc, int sourceRef);
	private static native int TCSetTimeCodeFlags(int id, int flags, int flagsMask);
	private static native int TCGetTimeCodeFlags(int id, int[] flags);
	private static native int TCSetDisplayOptions(int id, byte[] opt);
	private static native int TCGetDisplayOptions(int id, byte[] opt);
}
