package quicktime.util;

import quicktime.QTException;

/** A handle holding a string: kind 1 a C string, kind 2 a Pascal string. */
public class StringHandle extends QTHandle {
	private final int kind;

	protected StringHandle(int id, Object owner, int kind) {
		super(id, owner, false);
		this.kind = kind;
	}

	public String toJavaString() throws QTException {
		// Any kind other than 2 is read as a C string.
		return kind == 2 ? getPStringAt(0) : getCStringAt(0);
	}
}
