package quicktime.std;

import quicktime.QTException;

/** An error code returned by a call of the standard QuickTime toolbox. */
public class StdQTException extends QTException {
	public StdQTException(int errorCode) {
		super(errorCode);
	}

	public StdQTException(String msg) {
		super(msg);
	}

	public static void checkError(int err) throws StdQTException {
		// Zero is noErr. Any other code, negative or positive, is thrown unchanged.
		if (err != 0)
			throw new StdQTException(err);
	}
}
