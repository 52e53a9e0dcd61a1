package quicktime.util;

import quicktime.QTException;

/** A QuickTime pointer (a non-relocatable block) that the caller allocates and owns. */
public class QTPointer extends QTPointerRef {
	public QTPointer(int size, boolean clear) throws QTException {
		super(size, clear);
	}

	public QTPointer(byte[] bytes) throws QTException {
		this(bytes.length, false);
		copyFromArray(0, bytes, 0, bytes.length);
	}

	protected QTPointer(int ptr, int size, Object owner) {
		super(ptr, size, owner);
	}

	/** A copy of this pointer's bytes in a new pointer. */
	public Object clone() {
		// The clone gets a new block from makeAndCopyPtr over the whole size, 0 to getSize(), and
		// has no owner.
		return new QTPointer(makeAndCopyPtr(0, getSize()), getSize(), null);
	}
}
