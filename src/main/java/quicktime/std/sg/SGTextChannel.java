package quicktime.std.sg;

import quicktime.QTException;

/** A text channel of a sequence grabber. */
public final class SGTextChannel extends SGChannel {
	SGTextChannel(int id, SequenceGrabber sg) { super(id, sg); }

	/** Makes a new text channel in the grabber. */
	public SGTextChannel(SequenceGrabber sg) throws QTException {
		// newChannel runs first. If the grabber refuses 'text', no object is made.
		this(newChannel(sg, 1952807028 /* 'text' */), sg);
	}
}
