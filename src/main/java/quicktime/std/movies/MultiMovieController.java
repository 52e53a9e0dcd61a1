/*
 * Controller that can hold several movies at once. Each native call runs under
 * QTNative.globalsLock and turns its error code into a StdQTException. After adding or removing
 * movies, the Java-side Vector stored in mcHashtable under this controller's ID is updated to
 * match, but only when such a Vector already exists.
 */
package quicktime.std.movies;

import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.std.StdQTException;

public final class MultiMovieController extends MovieController {

	/**
	 * Runs QTSession.apriori() once, when the class loads.
	 */
	private static boolean apriori=QTSession.apriori();

	public MultiMovieController(Movie movie) throws QTException {
		this(movie, 0);
	}

	public MultiMovieController(Movie movie, int flags) throws QTException {
		super(movie, flags);
	}

	public MultiMovieController(int flags, Movie movie, QDGraphics popupParent, QDPoint left) throws QTException {
		super(flags, movie, popupParent, left);
	}

	public final void movieChanged(Movie movie) throws StdQTException {
		synchronized (QTNative.globalsLock) {
			StdQTException.checkError(MCMovieChanged(_ID(), QTObject.ID(movie)));
		}
	}

	public final void setMovie( Movie theMovie, 
										QDGraphics moviePort,
										QDPoint where 
									)
										throws StdQTException {
		synchronized (QTNative.globalsLock) {
			// Removes the current movie, then adds the new one, all under one lock so no other
			// native call can run in between.
			StdQTException.checkError(MCRemoveMovie(_ID()));
			addMovie(theMovie, moviePort, where);
		}
	}

	public final void addMovie( Movie theMovie, 
										QDGraphics moviePort,
										QDPoint where
									)
										throws StdQTException {
		synchronized (QTNative.globalsLock) {
			if (QTSession.isCurrentOS(4))
				StdQTException.checkError(MCSetMovie(_ID(), QTObject.ID(theMovie), 0, where.getPoint()));
			else {
				// paramErr
				if (theMovie != null && moviePort == null) throw new StdQTException(-50);
					StdQTException.checkError(MCSetMovie(_ID(), QTObject.ID(theMovie), QTObject.ID(moviePort), where.getPoint()));

			}
		}
		// The Vector is updated after the lock is released; a null movie is never recorded.
		Vector v = (Vector)mcHashtable.get(new Integer(_ID()));

		if (theMovie != null && v != null) 
			v.addElement(theMovie);
	}

	public final Movie getIndMovie(int index) throws QTException {
		int m = 0;		
		synchronized (QTNative.globalsLock) {
			m=MCGetIndMovie(_ID(),(short)index);
			// The error is read inside the same lock, so another thread's call cannot overwrite it
			// first.
			StdQTException.checkError(GetMoviesError());
		}
		// The returned Movie wraps the native movie with this controller as its owner.
		return new Movie(m, this);
	}

	public final void removeAllMovies() throws StdQTException {
		synchronized (QTNative.globalsLock) {
			StdQTException.checkError(MCRemoveAllMovies(_ID()));
		}
		Vector v = (Vector)mcHashtable.get(new Integer(_ID()));
		if (v != null) v.removeAllElements();
	}

	public final void removeAMovie(Movie theMovie) throws StdQTException {
		synchronized (QTNative.globalsLock) {
			StdQTException.checkError(MCRemoveAMovie(_ID(), QTObject.ID(theMovie)));
		}
		Vector v = (Vector)mcHashtable.get(new Integer(_ID()));
		if (theMovie != null && v != null) v.removeElement(theMovie);
	}

	public final void removeMovie() throws StdQTException {
		// Declared only to make the inherited behaviour final here; it delegates unchanged.
		super.removeMovie();
	}

	private static native int MCMovieChanged(int mc, int movie);
	private static native int MCRemoveMovie(int mc);
	private static native int MCSetMovie(int mc,int movie,int movieGW,int boxRect);
	private static native int MCGetIndMovie(int mc, short ind);
	private static native short GetMoviesError();
	private static native int MCRemoveAllMovies(int mc);
	private static native int MCRemoveAMovie(int mc, int movie);
}
