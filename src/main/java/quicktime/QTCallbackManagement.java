package quicktime;

/**
 * Registers the Java dispatchers that the engine calls back: the target's method of that name and
 * JNI signature, under the id its ID() returns (its hash code).
 */
public final class QTCallbackManagement {
	/**
	 * Loads the library before any native here can be called.
	 */
	private static boolean apriori = QTSession.apriori();

	private QTCallbackManagement() {}

	public static void registerForCallback(Object target, String methodName, String signature) {
		// Unregistering looks the target up by the same hashCode(), so its hash code must not
		// change while it is registered.
		RegisterCallback(target.hashCode(), target, methodName, signature);
	}

	public static void unregisterForCallback(Object target) {
		UnregisterCallback(target.hashCode());
	}

	private static native void RegisterCallback(int id, Object target, String methodName, String signature);
	private static native void UnregisterCallback(int id);
}
