package quicktime.std.sg;

import quicktime.util.QTHandleRef;

/** A channel's list of devices; disposed through QTObjectManagement (SGDisposeDeviceList). */
public final class SGDeviceList extends QTHandleRef {
	/**
	 * Private, so no code outside this class builds one directly.
	 */
	private SGDeviceList(int id, Object owner) { super(id, owner, false); }
}
