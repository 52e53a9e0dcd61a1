/*
 * Creates a grabber output for a data reference through SGNewOutput and disposes of it through
 * SGDisposeOutput. Both calls are addressed through the grabber the output belongs to.
 */
package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.std.StdQTException;

/** An output of a sequence grabber: a data reference its channels write to. */
public final class SGOutput extends quicktime.QTObject {
	private static boolean apriori = QTSession.apriori();
	/**
	 * Kept for disposal, since SGDisposeOutput takes the grabber as well as the output.
	 */
	private final SequenceGrabber sg;

	SGOutput(SequenceGrabber sg, int dataRef, int dataRefType, int flags) throws StdQTException {
		// newOutput runs before super, so the native output's address becomes this object's ID. If
		// SGNewOutput fails it throws, and no object is built.
		super(newOutput(sg, dataRef, dataRefType, flags), null);
		this.sg = sg;
	}

	private static int newOutput(SequenceGrabber sg, int dataRef, int dataRefType, int flags) throws StdQTException {
		int[] out = new int[1];
		StdQTException.checkError(SGNewOutput(ID(sg), dataRef, dataRefType, flags, out));
		return out[0];
	}

	protected void _dispose() throws StdQTException {
		StdQTException.checkError(SGDisposeOutput(ID(sg), _ID()));
	}

	private static native int SGNewOutput(int sg, int dataRef, int dataRefType, int flags, int[] output);
	private static native int SGDisposeOutput(int sg, int output);
}
