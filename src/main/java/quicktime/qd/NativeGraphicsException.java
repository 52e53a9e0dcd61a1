package quicktime.qd;

import quicktime.QTException;

/** Thrown when the native graphics of a java.awt.Component cannot be had. */
public class NativeGraphicsException extends QTException {
	/**
	 * Carries only a message, so errorCode() is 0.
	 */
	public NativeGraphicsException(String msg) {
		super(msg);
	}
}
