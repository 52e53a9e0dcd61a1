package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.qtcomponents.ImageCompressionDialog;
import quicktime.std.qtcomponents.TimeCodeDef;
import quicktime.std.qtcomponents.TimeCodeDescription;
import quicktime.std.qtcomponents.TimeCodeInfo;
import quicktime.std.qtcomponents.TimeCodeTime;
import quicktime.std.qtcomponents.TimeCoder;

/** A QuickTime handle that the caller allocates and owns. */
public class QTHandle extends QTHandleRef {
	/**
	 * Runs QTSession.apriori() when this class is initialised, before any native method here can
	 * be called.
	 */
	private static boolean apriori = QTSession.apriori();

	public QTHandle() throws QTException {
		this(0, false);
	}

	public QTHandle(int size, boolean clear) throws QTException {
		super(size, clear);
	}

	public QTHandle(byte[] bytes) throws QTException {
		this(bytes.length, false);
		// An empty array gives a handle of size 0.
		copyFromArray(0, bytes, 0, bytes.length);
	}

	protected QTHandle(int id, Object owner, boolean lock) {
		super(id, owner, lock);
	}

	/** The extension of the given type that a sound description holds. */
	public static QTHandle fromSoundDescription(SoundDescription sd, int idType) throws QTException {
		// A one-element array that the native call fills as its out parameter.
		int[] ext = { 0 };
		// The error is checked before the id is wrapped, so a failed call throws instead of
		// returning a handle around the unfilled 0.
		StdQTException.checkError(GetSoundDescriptionExtension(QTObject.ID(sd), ext, idType));
		// No owner, and not locked.
		return new QTHandle(ext[0], null, false);
	}

	/** The codec settings of a compression dialog. */
	public static QTHandle fromImageCompressionDialog(ImageCompressionDialog cd) throws StdQTException {
		int[] settings = { 0 };
		// codec settings selector 'cdec'
		StdQTException.checkError(SCGetInfo(QTObject.ID(cd), 1667523939, settings));
		return new QTHandle(settings[0], null, false);
	}

	/** The time code at the time coder's current time. */
	public static TimeCodeInfo fromTimeCoderCurrent(TimeCoder tc) throws QTException {
		TimeCodeDef def = new TimeCodeDef();
		TimeCodeTime time = new TimeCodeTime();
		int[] frame = { 0 };
		// getBytes returns each structure's own array, so the native call fills def and time in
		// place.
		StdQTException.checkError(TCGetCurrentTimeCode(QTObject.ID(tc), frame, def.getBytes(), time.getBytes()));
		return new TimeCodeInfo(def, time, frame[0]);
	}

	/** The time code at a time of the time coder's media. */
	public static TimeCodeInfo fromTimeCoderTime(TimeCoder tc, int mediaTime) throws QTException {
		TimeCodeDef def = new TimeCodeDef();
		TimeCodeTime time = new TimeCodeTime();
		int[] frame = { 0 };
		// mediaTime is passed through unchanged and is read in the time coder's media time scale.
		StdQTException.checkError(TCGetTimeCodeAtTime(QTObject.ID(tc), mediaTime, frame, def.getBytes(), time.getBytes()));
		return new TimeCodeInfo(def, time, frame[0]);
	}

	/** The source reference that a time code description holds. */
	public static QTHandle fromTimeCoderSource(TimeCoder tc, TimeCodeDescription desc) throws QTException {
		int[] ref = { 0 };
		StdQTException.checkError(TCGetSourceRef(QTObject.ID(tc), QTObject.ID(desc), ref));
		return new QTHandle(ref[0], null, false);
	}

	private static native short GetSoundDescriptionExtension(int desc, int[] extension, int idType);
	private static native int SCGetInfo(int ci, int infoType, int[] info);
	private static native int TCGetCurrentTimeCode(int mh, int[] frameNum, byte[] tcdef, byte[] tcrec);
	private static native int TCGetTimeCodeAtTime(int mh, int mediaTime, int[] frameNum, byte[] tcdef, byte[] tcrec);
	private static native int TCGetSourceRef(int mh, int tcdH, int[] srefH);
}
