package quicktime.std.sg;

import quicktime.QTException;

/** A music channel of a sequence grabber. */
public final class SGMusicChannel extends SGChannel {
	SGMusicChannel(int id, SequenceGrabber sg) { super(id, sg); }

	/** Makes a new music channel in the grabber. */
	public SGMusicChannel(SequenceGrabber sg) throws QTException {
		// newChannel runs first. If the grabber refuses 'musi', no object is made.
		this(newChannel(sg, 1836413801 /* 'musi' */), sg);
	}
}
