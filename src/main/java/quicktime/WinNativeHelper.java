package quicktime;

import java.awt.Component;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class has native calls for the JAWT/QT bridge.
 */

final class WinNativeHelper
{
	/**
	 * Runs once when the class is first initialized, before any of its native methods can be
	 * called.
	 */
	static
	{
		// Runs an empty privileged action on Windows with Java 1.4 (0x10004) or later
		if (QTSession.isCurrentOS(2) && QTSession.getJavaVersion() >= 65540)
		{
			class PrivilegeEstablisher {				
				void establish() {
					// The action does nothing and returns null; only the doPrivileged call itself
					// takes place.
					AccessController.doPrivileged(new PrivilegedAction() {				
						public Object run() {
							return null;
						}
					});
				}
			}
			new PrivilegeEstablisher().establish();
		}
		
	}
	
	static native int getCompHWnd(Component comp);
	static native int getDrawingSurfaceHWnd(Component comp, int jawtSurface);
	static native int getDrawingSurface(Component comp);
	static native int lockDrawingSurface(Component comp, int jawtHDS);
	static native void unlockDrawingSurface(Component comp, int jawthds);
	static native void getBounds(Component comp, int jawthds, int[] bounds);
	static native void freeDrawingSurface(Component comp, int jawthds);
}
