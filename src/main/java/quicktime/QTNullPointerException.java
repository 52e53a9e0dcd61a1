package quicktime;

/** Thrown when a QTObject's native object is not valid: no session, disposed, or of an earlier session. */
public class QTNullPointerException extends QTRuntimeException {
	/**
	 * Package-private, so only quicktime classes create it.
	 */
	QTNullPointerException(String msg) {
		super(msg);
	}
}
