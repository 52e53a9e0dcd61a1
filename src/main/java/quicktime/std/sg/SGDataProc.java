package quicktime.std.sg;

import quicktime.util.QTPointerRef;

/** Receives the data a sequence grabber's channels produce; a non-zero result stops the grab with that error. */
public interface SGDataProc {
	/**
	 * Returning 0 lets the grab continue.
	 */
	int execute(SGChannel chan, QTPointerRef dataToWrite, int offset, int chRefCon, int time, int writeType);
}
