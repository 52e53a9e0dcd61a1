package quicktime.util;

import quicktime.QTException;

/** An error of the QuickTime memory and utility calls. */
public class UtilException extends QTException {
	public UtilException(int errorCode) {
		super(errorCode);
	}

	public UtilException(String msg) {
		super(msg);
	}

	public static void checkError(int err) throws UtilException {
		// Only 0 is success. Any other code, negative or positive, throws.
		if (err != 0)
			throw new UtilException(err);
	}
}
