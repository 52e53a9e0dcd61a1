/*
 * Bridges the grabber's native data callback to an SGDataProc. ID() registers sgDataProc for
 * callbacks and returns the hash code as its handle. sgDataProc maps the native channel back to
 * its SGChannel and wraps the data pointer. cleanup() unregisters the callback.
 */
package quicktime.std.sg;

import java.security.AccessController;
import java.security.PrivilegedAction;

import quicktime.QTCallbackManagement;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.util.QTPointerRef;

/** Forwards the sequence grabber's data procedure calls to an SGDataProc. */
final class SGDispatcher {
	private SequenceGrabber sg;
	private SGDataProc proc;

	SGDispatcher(SequenceGrabber sg, SGDataProc proc) {
		this.sg = sg;
		this.proc = proc;
	}

	private int sgDataProc(int c, int p, int len, int offset, int chRefCon, int time, short writeType, int refCon) {
		try {
			SGChannel chan = null;
			// Scans channels from index 1 until one has the native ID c. The loop ends only on a
			// match or when getIndChannel throws.
			for (int i = 1; chan == null; i++) {
				SGChannel ch = sg.getIndChannel(i);
				if (QTObject.ID(ch) == c) chan = ch;
			}
			// The data is wrapped as a QTPointerRef of len bytes at p, owned by this dispatcher.
			return proc.execute(chan, new QTPointerRef(p, len, this) {}, offset, chRefCon, time, writeType);
		} catch (QTException e) {
			// Any QTException, including one raised during the channel search, becomes the
			// returned error code.
			return e.errorCode();
		}
	}

	int ID() {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				QTCallbackManagement.registerForCallback(SGDispatcher.this, "sgDataProc", "(IIIIIISI)I");
				return null;
			}
		});
		return this.hashCode();
	}

	void cleanup() {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				QTCallbackManagement.unregisterForCallback(SGDispatcher.this);
				return null;
			}
		});
	}
}
