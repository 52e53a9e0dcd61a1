package quicktime.std.music;

import quicktime.QTObject;

/** A note channel of a note allocator. */
public final class NoteChannel extends QTObject {
	/**
	 * Package-private, so only quicktime.std.music code wraps a native channel.
	 */
	NoteChannel(int id, Object owner) {
		super(id, owner);
	}
}
