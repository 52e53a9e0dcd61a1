package quicktime.std.clocks;

import quicktime.QTObject;

/** A callback of a time base (QuickTime's QTCallBack). */
public class QTCallBack extends QTObject {
	/**
	 * Protected, so only subclasses wrap a callback id and its owner.
	 */
	protected QTCallBack(int id, Object owner) {
		super(id, owner);
	}
}
