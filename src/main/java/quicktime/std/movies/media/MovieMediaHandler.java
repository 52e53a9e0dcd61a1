/*
 * Wraps a native movie media handler to read properties of its current movie and current track,
 * and to get, set and load child movie data references. Each method passes the handler's native ID
 * from _ID() and a property code or index to a static native call. It hands the returned status to
 * StdQTException.checkError and only then returns what the native call wrote into a freshly
 * allocated holder. The MovieMediaGetCurrentMovieProperty overloads differ only in that holder: an
 * int array for scalar values, a byte array for rectangles and matrices, or an int object ID.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.image.Matrix;
import quicktime.util.QTHandle;

public class MovieMediaHandler extends VisualMediaHandler {

  /**
   * Evaluated once when the class is initialized, so QTSession.apriori() runs before any handler
   * is constructed.
   */
  private static boolean apriori = QTSession.apriori();

    /**
     * Package-private, so only code in this package can wrap a native handler ID; id and owner go
     * unchanged to VisualMediaHandler.
     */
    MovieMediaHandler(int id, Object owner) {
	super(id, owner);
    }

/**
 * Gets the duration property from the current movie.
 * @return duration
 */
public int getCurrentMoviePropertyDuration() throws StdQTException
{
	// One-element out array: the native call writes the value into slot 0, which is read only
	// after checkError has passed.
	int p[] = new int[1];
	StdQTException.checkError(
		MovieMediaGetCurrentMovieProperty(_ID(), 1685418593 /* 'dura' */, p));
	return p[0];
}

/**
 * Gets the time scale property from the current movie.
 * @return time scale
 */
public int getCurrentMoviePropertyTimeScale() throws StdQTException
{
	int p[] = new int[1];
	StdQTException.checkError(
		MovieMediaGetCurrentMovieProperty(_ID(), 1953066355 /* 'tims' */, p));
	return p[0];
}

public TimeRecord getCurrentMoviePropertyTime() throws QTException
{
        TimeRecord timeRecord = new TimeRecord();
	// The TimeRecord goes down by its native ID through the int overload, so the native call fills
	// that object rather than an array.
	StdQTException.checkError(MovieMediaGetCurrentMovieProperty(_ID(), 1953066358 /* 'timv' */, QTObject.ID(timeRecord)));
        return timeRecord;
}

/**
 * Gets the natural bounds property from the current movie.
 * @return natural bounds
 */
public QDRect getCurrentMoviePropertyNaturalBounds() throws StdQTException
{
	// The rectangle's byte array from getRect() is the buffer the native call fills, and r is then
	// returned as it stands.
	QDRect r = new QDRect();
	StdQTException.checkError(
		MovieMediaGetCurrentMovieProperty(_ID(), 1851880546 /* 'natb' */, r.getRect()));
	return r;
}

/**
 * Gets matrix property from current movie.
 * @return matrix
 */
public Matrix getCurrentMoviePropertyMatrix() throws StdQTException
{
	// Follows the same pattern as the bounds getter, with the matrix's bytes as the buffer to
	// fill.
	Matrix m = new Matrix();
	StdQTException.checkError(
		MovieMediaGetCurrentMovieProperty(_ID(), 1836348024 /* 'mtrx' */, m.getBytes()));
	return m;
}

public int[] getCurrentMoviePropertyTrackList() throws StdQTException
{
	// The whole one-element array is returned, not just its slot, so callers read the value at
	// index 0.
	int p[] = {0};
	StdQTException.checkError(
		MovieMediaGetCurrentMovieProperty(_ID(), 1953264500 /* 'tlst' */, p));
	return p;
}

public int getCurrentTrackPropertyMediaType(int trackIndex) throws StdQTException
{
	int p[] = {0};
	StdQTException.checkError(
		MovieMediaGetCurrentTrackProperty(_ID(), 1836349808 /* 'mtyp' */, trackIndex, p));
	return p[0];
}

public DataRef getChildMovieDataReference(int trackIndex, int flags) throws QTException
{
	int dataRefType = 0;
	// Fixed 256-byte buffer for the native call to write into; the whole buffer, whatever the
	// reference length, becomes the QTHandle behind the returned DataRef.
	byte[] ref = new byte[256];
	StdQTException.checkError(
		MovieMediaGetChildMovieDataReference (_ID(), trackIndex, dataRefType, flags, ref, trackIndex, 0));
	return new DataRef(new QTHandle(ref));
}

public void setChildMovieDataReference(int trackIndex, int trackID, DataRef dataRef) throws StdQTException
{
	// The reference is sent as its type plus its raw bytes, so a null dataRef throws
	// NullPointerException before any native call is made.
	StdQTException.checkError(
		MovieMediaSetChildMovieDataReference(_ID(), trackIndex, dataRef.getType(), dataRef.getBytes()));
}

public void loadChildMovieFromDataReference(int trackIndex) throws StdQTException
{
	// A failing status from the native load becomes an exception, so the caller never continues
	// after a failed load.
	StdQTException.checkError(MovieMediaLoadChildMovieFromDataReference(_ID(), trackIndex));
}

  /* native methods */

  private static native int MovieMediaGetCurrentMovieProperty(int mh, int whichProperty, int[] data);
  
  private static native int MovieMediaGetCurrentMovieProperty(int mh, int whichProperty, byte[] data2);
  
  private static native int MovieMediaGetCurrentMovieProperty(int mh, int whichProperty, int data);
  
  private static native int MovieMediaGetCurrentTrackProperty(int mh, int whichProperty, int trackIndex, int propertyValue[]);
  
  private static native int MovieMediaGetChildMovieDataReference(int mmh, int refIndex, int dataRefType, int flags, byte[] dataRef, int trackIndex, int trackID);
  
  private static native int MovieMediaSetChildMovieDataReference(int mmh, int refIndex, int dataRefType, byte[] dataRef);
  
  private static native int MovieMediaLoadChildMovieFromDataReference(int mmh, int refIndex);
  
  private static native void copyArrayToPointer(int[] ptr, int src, int dst, int offset, int size);
  
  private static native int getIntFromArray(byte[] ptr, int offset);
}
