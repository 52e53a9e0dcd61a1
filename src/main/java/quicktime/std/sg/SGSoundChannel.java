package quicktime.std.sg;

import quicktime.QTException;

/** A sound channel of a sequence grabber. */
public final class SGSoundChannel extends SGChannel {
	SGSoundChannel(int id, SequenceGrabber sg) { super(id, sg); }

	/** Makes a new sound channel in the grabber. */
	public SGSoundChannel(SequenceGrabber sg) throws QTException {
		// newChannel runs first. If the grabber refuses 'soun', no object is made.
		this(newChannel(sg, 1936684398 /* 'soun' */), sg);
	}
}
