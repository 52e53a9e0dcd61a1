package quicktime;

import java.util.Vector;

/**
 * Opens and closes QuickTime. Objects made in a session are refused once it is closed;
 * what is still registered at close is disposed.
 */
public final class QTSession {
	private QTSession() {}

	/** The current session; QTObject compares it with the session each object was made in. */
	static int sessionID = 0;

	private static boolean initialized = false;
	private static boolean loaded = false;
	private static final Object terminationLock = new Object();
	private static final Vector activeCanvases = new Vector();

	/** Loads the engine's library; every class that calls natives runs it in its static initialiser. */
	public static synchronized boolean apriori() {
		// Only a successful load is remembered, so a failed load is tried again on the next call.
		if (!loaded) {
			try {
				System.loadLibrary("QTJava");
				loaded = true;
			} catch (UnsatisfiedLinkError e) {
				// reported by open()
			}
		}
		return loaded;
	}

	public static void open() throws QTException {
		synchronized (terminationLock) {
			// A second open() while a session is open does nothing; sessions do not nest.
			if (initialized)
				return;
			if (!apriori())
				throw new QTException("The QuickTime library (QTJava) could not be loaded");
			// If EnterMovies fails, the exception leaves sessionID and the flags unchanged.
			QTException.checkError(EnterMovies());
			// A new id makes objects of earlier sessions invalid.
			sessionID++;
			QTObject.qtIsNOTInitialized = false;
			initialized = true;
		}
	}

	public static void close() {
		synchronized (terminationLock) {
			if (!initialized)
				return;
			// Registered objects are disposed before ExitMovies, while the engine is still open.
			activeCanvases.removeAllElements();
			QTObjectManagement.removeAll();
			ExitMovies();
			QTObject.qtIsNOTInitialized = true;
			initialized = false;
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static Object terminationLock() {
		return terminationLock;
	}

	/** 1 is classic Mac OS, 2 Windows, 4 Mac OS X. */
	public static boolean isCurrentOS(int os) {
		String name = System.getProperty("os.name", "");
		// "Mac OS X" is tested before "Mac OS" because both names start with "Mac OS". An unknown
		// name gives 0, which matches no os.
		int current = name.startsWith("Windows") ? 2 : name.startsWith("Mac OS X") ? 4 : name.startsWith("Mac OS") ? 1 : 0;
		return current != 0 && current == os;
	}

	/** The Java version as 0x10000 + the minor version (Java 1.4 is 0x10004). */
	public static int getJavaVersion() {
		// feature() is the release number, so Java 17 gives 0x10011.
		return 0x10000 + Runtime.version().feature();
	}

	/** True only under a security manager that refuses the library its native code. */
	public static boolean hasSecurityRestrictions() {
		SecurityManager sm = System.getSecurityManager();
		if (sm == null)
			return false;
		try {
			// checkLink throws SecurityException when the manager refuses to load the library.
			sm.checkLink("QTJava");
			return false;
		} catch (SecurityException e) {
			return true;
		}
	}

	public static void addActiveCanvas(Object canvas) {
		// A canvas added twice is kept only once.
		if (!activeCanvases.contains(canvas))
			activeCanvases.addElement(canvas);
	}

	public static void removeActiveCanvas(Object canvas) {
		activeCanvases.removeElement(canvas);
	}

	private static native short EnterMovies();
	private static native void ExitMovies();
}
