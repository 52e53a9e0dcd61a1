package quicktime.streaming;

import quicktime.QTObject;

/** A QuickTime streaming presentation. */
public final class Presentation extends QTObject {
	/**
	 * Package-private, so only quicktime.streaming code wraps a native presentation.
	 */
	Presentation(int id, Object owner) {
		super(id, owner);
	}
}
