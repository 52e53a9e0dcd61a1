/*
 * Adapts a Java XML parser handler to a native callback. Each constructor takes one handler
 * interface and records the name and JNI signature of the matching private method, plus the number
 * passed with them; only that handler field is set. ID() registers this object with
 * QTCallbackManagement under that method and returns the hash code, and cleanup unregisters it.
 * When the method runs, its integer pointer arguments are read into Java strings and the handler
 * is called. The result is 0, or the error code of a thrown QTException.
 */
package quicktime.std.qtcomponents;

import java.security.AccessController;
import java.security.PrivilegedAction;

import quicktime.QTCallbackManagement;
import quicktime.QTException;
import quicktime.util.QTUtils;

final class XMLDispatcher {

	private String methodName;
	private String methodSig;
	private int procInfo;
	private XMLStartDocProc startDocExecute;
	private XMLEndDocProc endDocExecute;
	private XMLStartElementProc startElementExecute;
	private XMLEndElementProc endElementExecute;
	private XMLCommentProc commentExecute;
	private XMLCharDataProc charDataExecute;
	private XMLPreprocessorProc preprocessorExecute;

	XMLDispatcher(XMLStartDocProc xSDP) {
		methodName = "startDocProc";
		// JNI signature of startDocProc: one int argument and an int result.
		methodSig = "(I)I";
		procInfo = 240;
		startDocExecute = xSDP;
	}
	XMLDispatcher(XMLEndDocProc xEDP) {
		methodName = "endDocProc";
		methodSig = "(I)I";
		procInfo = 240;
		endDocExecute = xEDP;
	}
	XMLDispatcher(XMLStartElementProc xSEP) {
		methodName = "startElementProc";
		// Three int arguments: the name pointer, the attribute pointer array and the context.
		methodSig = "(III)I";
		procInfo = 4080;
		startElementExecute = xSEP;
	}
	XMLDispatcher(XMLEndElementProc xEEP) {
		methodName = "endElementProc";
		methodSig = "(II)I";
		procInfo = 1008;
		endElementExecute = xEEP;
	}
	XMLDispatcher(XMLCommentProc xCP) {
		methodName = "commentProc";
		methodSig = "(II)I";
		procInfo = 1008;
		commentExecute = xCP;
	}
	XMLDispatcher(XMLCharDataProc xCDP) {
		methodName = "charDataProc";
		methodSig = "(II)I";
		procInfo = 1008;
		charDataExecute = xCDP;
	}
	XMLDispatcher(XMLPreprocessorProc xPP) {
		methodName = "preprocessorProc";
		methodSig = "(III)I";
		procInfo = 4080;
		preprocessorExecute = xPP;
	}

	private int startDocProc(int context) {
		try {
			// The context argument is not passed on; the handler gets no arguments.
			startDocExecute.execute();
			return 0;
		} catch (QTException e) {
			// Errors are returned as status codes, because the caller is native code and receives
			// no Java exception.
			return e.errorCode();
		}
	}
	private int endDocProc(int context) {
		try {
			endDocExecute.execute();
			return 0;
		} catch (QTException e) {
			return e.errorCode();
		}
	}
	private int startElementProc(int name, int attrs, int context) {
		try {
			startElementExecute.execute(getStringFromPointer(name), 
			                            getStringsFromArrayOfPointers(attrs));
			return 0;
		} catch (QTException e) {
			return e.errorCode();
		}
	}
	private int endElementProc(int name, int context) {
		try {
			endElementExecute.execute(getStringFromPointer(name));
			return 0;
		} catch (QTException e) {
			return e.errorCode();
		}
	}
	private int commentProc(int comment, int context) {
		try {
			commentExecute.execute(getStringFromPointer(comment));
			return 0;
		} catch (QTException e) {
			return e.errorCode();
		}
	}
	private int charDataProc(int charData, int context) {
		try {
			charDataExecute.execute(getStringFromPointer(charData));
			return 0;
		} catch (QTException e) {
			return e.errorCode();
		}
	}
	private int preprocessorProc(int name, int parameters, int context) {
		try {
			preprocessorExecute.execute(getStringFromPointer(name),
			                            getStringsFromArrayOfPointers(parameters));
			return 0;
		} catch (QTException e) {
			return e.errorCode();
		}
	}
	private String getStringFromPointer(int pointerToString) {
		if (pointerToString == 0)
			return "";
		
		int len = 0;
		int offset = 0;
		while (getByteFromPointer(pointerToString, offset++) != 0)
			len++;
		
		// A zero-length string skips the copy and returns "" directly.
		if (len > 0) {
			byte[] bytes = new byte[len];
			copyPointerToArray(pointerToString, 0, bytes, 0, len);
			return QTUtils.CString2String(bytes, 0);
		}
		return "";
	}
	private String[] getStringsFromArrayOfPointers(int arrayOfPointers) {
		String[] strings = null;
		if (arrayOfPointers != 0) {
			int count = 0;
			// Walks the pointer array in four-byte steps until a null pointer: with three pointers
			// and then a null entry, the loop ends with count 3.
			for (int ptr = getIntFromPointer(arrayOfPointers, 0);
			     ptr != 0;
			     ptr = getIntFromPointer(arrayOfPointers, count * 4)) {

				count++;
			}
			if (count != 0) {
				// pad to an even number of entries (name/value pairs)
				int padding = (count % 2);
				strings = new String[count + padding];
				for (int i = 0; i < count; i++)
					strings[i] = getStringFromPointer(getIntFromPointer(arrayOfPointers, i * 4));
				
				if (padding == 1)
					strings[count] = "";
				
			}
		}
		return strings;
	}

	int ID() {
		// Registration runs inside doPrivileged, so it uses this code's own permissions whatever
		// the caller's are. Each call to ID() registers again.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				QTCallbackManagement.registerForCallback(XMLDispatcher.this, methodName, methodSig);
				return null;
			}
		});
		return this.hashCode();
	}
	void cleanupMethodClosure() {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				QTCallbackManagement.unregisterForCallback(XMLDispatcher.this);
				return null;
			}
		});
	}
	void cleanup() {
		// Releases the callback registration made by ID().
		cleanupMethodClosure();
	}

	private static native byte getByteFromPointer(int id, int offset);
	private static native int getIntFromPointer(int id, int offset);
	private static native void copyPointerToArray(int id, int offset, byte[] array, int off, int len);

}
