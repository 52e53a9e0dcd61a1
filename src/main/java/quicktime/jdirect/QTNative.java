package quicktime.jdirect;

/** Holds the lock that the library takes around calls that change the engine's globals. */
public final class QTNative {
	private QTNative() {}

	/**
	 * Synchronise on this around engine calls that change its globals, as NativeGraphics and
	 * QDGraphics do.
	 */
	public static final Object globalsLock = new Object();
}
