package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.jdirect.QTNative;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;

/** A video channel of a sequence grabber: its bounds in the grabber's GWorld, its clip and its digitizer. */
public final class SGVideoChannel extends SGChannel {
	SGVideoChannel(int id, SequenceGrabber sg) { super(id, sg); }

	/** Makes a new video channel in the grabber. */
	public SGVideoChannel(SequenceGrabber sg) throws QTException {
		// newChannel runs first. If the grabber refuses 'vide', no object is made.
		this(newChannel(sg, 1986618469 /* 'vide' */), sg);
	}

	public QDRect getBounds() throws StdQTException {
		QDRect r = new QDRect();
		StdQTException.checkError(SGGetChannelBounds(_ID(), r.getRect()));
		return r;
	}

	public void setBounds(QDRect bounds) throws StdQTException {
		synchronized (QTNative.globalsLock) {
			// Unlike getBounds, this holds globalsLock around the native call.
			StdQTException.checkError(SGSetChannelBounds(_ID(), bounds.getRect()));
		}
	}

	/** The channel's clip region (a copy), or null if it has none. */
	public Region getClip() throws QTException {
		int[] rgn = new int[1];
		StdQTException.checkError(SGGetChannelClip(_ID(), rgn));
		return Region.fromSGChannel(rgn[0]);
	}

	public void setClip(Region clip) throws StdQTException {
		// Unlike getClip, this holds globalsLock around the native call.
		synchronized (QTNative.globalsLock) {
			StdQTException.checkError(SGSetChannelClip(_ID(), QTObject.ID(clip)));
		}
	}

	/** The video digitizer the channel grabs from. */
	public VideoDigitizer getDigitizerComponent() throws StdQTException {
		// This channel is passed as the digitizer's owner.
		return VideoDigitizer.makeVideoDigitizer(SGGetVideoDigitizerComponent(_ID()), this);
	}

	private static native int SGGetChannelBounds(int c, byte[] bounds);
	private static native int SGSetChannelBounds(int c, byte[] bounds);
	private static native int SGGetChannelClip(int c, int[] rgn);
	private static native int SGSetChannelClip(int c, int rgn);
	private static native int SGGetVideoDigitizerComponent(int c);
}
