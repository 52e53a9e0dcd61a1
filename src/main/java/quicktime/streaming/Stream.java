package quicktime.streaming;

import quicktime.QTObject;

/** A QuickTime streaming stream. */
public final class Stream extends QTObject {
	/**
	 * Package-private, so only quicktime.streaming code wraps a native stream.
	 */
	Stream(int id, Object owner) {
		super(id, owner);
	}
}
