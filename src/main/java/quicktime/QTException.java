package quicktime;

/** The base class of the QuickTime exceptions: an error code returned by a QuickTime call. */
public class QTException extends Exception {
	private int errorCode;

	public QTException(int errorCode) {
		// The message carries the code: -43 gives "QuickTime error: -43".
		this("QuickTime error: " + errorCode, errorCode);
	}

	public QTException(String msg) {
		// A message-only exception has error code 0.
		this(msg, 0);
	}

	protected QTException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	/** Throws a QTException if the error code is not noErr. */
	public static void checkError(int err) throws QTException {
		if (err != 0)
			throw new QTException(err);
	}

	public int errorCode() {
		return errorCode;
	}
}
