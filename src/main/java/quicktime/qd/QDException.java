package quicktime.qd;

import quicktime.QTException;

/** An error code returned by a QuickDraw call. */
public class QDException extends QTException {
	public QDException(int errorCode) {
		super(errorCode);
	}

	/**
	 * 0 is noErr; any other code is thrown as a QDException.
	 */
	public static void checkError(int err) throws QDException {
		if (err != 0)
			throw new QDException(err);
	}
}
