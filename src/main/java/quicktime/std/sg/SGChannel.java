package quicktime.std.sg;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

/** A channel of a sequence grabber: one source of data (video, sound, text or music). */
public abstract class SGChannel extends Component {
	private static boolean apriori = QTSession.apriori();
	private final SequenceGrabber sg;

	SGChannel(int id, SequenceGrabber sg) {
		// The grabber is both the native owner and the value getSequenceGrabber returns.
		super(id, sg);
		this.sg = sg;
	}

	/** Makes a new channel of the given type ('vide', 'soun', ...) in the grabber. */
	static int newChannel(SequenceGrabber sg, int channelType) throws StdQTException {
		int[] chan = new int[1];
		synchronized (QTNative.globalsLock) {
			StdQTException.checkError(SGNewChannel(QTObject.ID(sg), channelType, chan));
		}
		// Reached only when SGNewChannel succeeded, since checkError throws on any error.
		return chan[0];
	}

	public SequenceGrabber getSequenceGrabber() { return sg; }

	void disposeChannel(SequenceGrabber grabber) throws StdQTException {
		synchronized (QTNative.globalsLock) {
			// The native call needs both the grabber's ID and this channel's ID.
			StdQTException.checkError(SGDisposeChannel(QTObject.ID(grabber), _ID()));
		}
	}

	private static native int SGNewChannel(int sg, int channelType, int[] channel);
	private static native int SGDisposeChannel(int sg, int channel);
}
