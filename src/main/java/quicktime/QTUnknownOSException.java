package quicktime;

/** Thrown when a call has no implementation for the current operating system. */
public class QTUnknownOSException extends QTException {
	/**
	 * Carries only a message, so its error code is 0.
	 */
	public QTUnknownOSException(String msg) {
		super(msg);
	}
}
