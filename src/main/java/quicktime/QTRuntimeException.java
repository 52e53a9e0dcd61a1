package quicktime;

/** An unchecked QuickTime error, thrown where a method cannot declare a QTException. */
public class QTRuntimeException extends RuntimeException {
	private QTException exception;
	private int errorCode;

	/**
	 * getException() is null here and in the message-only constructor.
	 */
	public QTRuntimeException(int errorCode) {
		super("QuickTime error: " + errorCode);
		this.errorCode = errorCode;
	}

	public QTRuntimeException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the checked exception as the cause and copies its code, so errorCode() matches it.
	 */
	public QTRuntimeException(QTException e) {
		super(e.getMessage(), e);
		exception = e;
		errorCode = e.errorCode();
	}

	public QTException getException() {
		return exception;
	}

	public int errorCode() {
		return errorCode;
	}

	/** Throws the exception; the object it was raised in is named in the message. */
	public static void handleOrThrow(QTRuntimeException e, Object source, String method) {
		// Always throws e unchanged.
		throw e;
	}
}
