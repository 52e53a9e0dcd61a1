/*
 * Wraps a native movie id and forwards each operation to a Movie Toolbox call. Calls that return
 * nothing are followed by GetMoviesError, which reports the status of the toolbox's last call.
 * Calls that return a status pass it straight to StdQTException.checkError, so in both cases a
 * non-zero code becomes an exception. addTrack, setGWorld and task take QTNative.globalsLock and
 * read the status inside it. The movie also remembers the graphics world it was given and the
 * dispatcher behind each callback it installs, so getGWorld can return the same Java object and a
 * replaced callback's closure can be cleaned up.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.qd.GDevice;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/** A QuickTime movie. */
public final class Movie extends QTObject {
	private static boolean apriori = QTSession.apriori();

	/**
	 * The graphics world last passed to setGWorld, kept so that getGWorld can return the same Java
	 * object. It is updated only after the toolbox call succeeds.
	 */
	private QDGraphics gworld;
	/**
	 * The dispatcher currently installed for each callback. Holding it keeps it reachable while it
	 * is installed, and lets replace clean up its closure when another one takes its place.
	 */
	private MoviesDispatcher progress, drawing, wired;

	/** A new empty movie. */
	public Movie() throws QTException {
		this(0);
	}

	/** A new empty movie with the given creation flags. */
	public Movie(int flags) throws QTException {
		// NewMovie returns the id directly, so a failure shows only through GetMoviesError, which
		// is checked right after.
		super(NewMovie(flags), null);
		StdQTException.checkError(GetMoviesError());
	}

	/**
	 * Wraps an existing movie and passes owner on to QTObject with the id, as fromSequenceGrabber
	 * does with the grabber.
	 */
	Movie(int id, Object owner) {
		super(id, owner);
	}

	/** The movie a sequence grabber records into, or null. */
	public static Movie fromSequenceGrabber(SequenceGrabber sg) {
		int m = SGGetMovie(QTObject.ID(sg));
		// A zero id means the grabber has no movie; otherwise the grabber becomes the wrapper's
		// owner.
		return m == 0 ? null : new Movie(m, sg);
	}

	/** Adds a new track of the given size (pixels) and volume (1.0 full) to the movie. */
	public Track addTrack(float width, float height, float volume) throws QTException {
		int t;
		synchronized (QTNative.globalsLock) {
			// Width and height are passed as 16.16 Fixed values, so 320 pixels becomes 0x1400000;
			// the volume goes through X2ShortFix instead.
			t = NewMovieTrack(_ID(), QTUtils.X2Fix(width), QTUtils.X2Fix(height), QTUtils.X2ShortFix(volume));
			// The status is read before the lock is released, so no other locked call can replace
			// it first.
			StdQTException.checkError(GetMoviesError());
		}
		// The new track is given this movie as its owner.
		return new Track(t, this);
	}

	public int getTrackCount() throws StdQTException {
		int n = GetMovieTrackCount(_ID());
		StdQTException.checkError(GetMoviesError());
		return n;
	}

	public int getTimeScale() throws StdQTException {
		int ts = GetMovieTimeScale(_ID());
		StdQTException.checkError(GetMoviesError());
		return ts;
	}

	public void setTimeScale(int timeScale) throws StdQTException {
		SetMovieTimeScale(_ID(), timeScale);
		StdQTException.checkError(GetMoviesError());
	}

	public int getDuration() throws StdQTException {
		int d = GetMovieDuration(_ID());
		StdQTException.checkError(GetMoviesError());
		return d;
	}

	public int getTime() throws StdQTException {
		// Passing 0 for the time record asks only for the returned value, which is in the movie's
		// time scale.
		int t = GetMovieTime(_ID(), 0);
		StdQTException.checkError(GetMoviesError());
		return t;
	}

	public float getRate() throws StdQTException {
		int r = GetMovieRate(_ID());
		StdQTException.checkError(GetMoviesError());
		// The rate comes back as 16.16 Fixed, so 0x10000 is 1.0, 0x8000 is 0.5 and 0 means
		// stopped.
		return QTUtils.Fix2X(r);
	}

	public void setRate(float rate) throws StdQTException {
		SetMovieRate(_ID(), QTUtils.X2Fix(rate));
		StdQTException.checkError(GetMoviesError());
	}

	public void stop() throws StdQTException {
		StopMovie(_ID());
		StdQTException.checkError(GetMoviesError());
	}

	public void preroll(int time, float rate) throws StdQTException {
		// PrerollMovie returns its own status, so GetMoviesError is not needed here.
		StdQTException.checkError(PrerollMovie(_ID(), time, QTUtils.X2Fix(rate)));
	}

	/** Pre-prerolls the movie; proc (if not null) is told when it completes. */
	public void prePreroll(int time, float rate, MoviePrePreroll proc) throws StdQTException {
		// A dispatcher is made only for a non-null proc, and 0 is passed to the toolbox when there
		// is none.
		MoviesDispatcher d = proc == null ? null : new MoviesDispatcher(this, proc);
		try {
			StdQTException.checkError(PrePrerollMovie(_ID(), time, QTUtils.X2Fix(rate), d == null ? 0 : d.ID()));
		} catch (StdQTException e) {
			// If the call fails the dispatcher will not be called, so its closure is released
			// before the exception is rethrown.
			if (d != null) d.cleanupMethodClosure();
			throw e;
		}
	}

	public QDRect getBounds() throws StdQTException {
		QDRect r = new QDRect();
		// The toolbox fills the rectangle's bytes in place, and the rectangle is returned after
		// the status check.
		GetMovieBox(_ID(), r.getRect());
		StdQTException.checkError(GetMoviesError());
		return r;
	}

	public void setBounds(QDRect bounds) throws StdQTException {
		SetMovieBox(_ID(), bounds.getRect());
		StdQTException.checkError(GetMoviesError());
	}

	/** The graphics world the movie draws into (the one last given to setGWorld). */
	public QDGraphics getGWorld() throws StdQTException {
		int[] port = { 0 }, gdh = { 0 };
		GetMovieGWorld(_ID(), port, gdh);
		StdQTException.checkError(GetMoviesError());
		// Returns the remembered object only when the port the movie reports matches the one last
		// set through this wrapper; any other port yields null.
		return port[0] == QTObject.ID(gworld) ? gworld : null;
	}

	public void setGWorld(QDGraphics port, GDevice gdh) throws StdQTException {
		synchronized (QTNative.globalsLock) {
			SetMovieGWorld(_ID(), QTObject.ID(port), QTObject.ID(gdh));
			StdQTException.checkError(GetMoviesError());
		}
		// Assigned only after the call has succeeded, so a failure leaves the previous world
		// remembered.
		gworld = port;
	}

	public void setActive(boolean active) throws StdQTException {
		SetMovieActive(_ID(), (byte) (active ? 1 : 0));
		StdQTException.checkError(GetMoviesError());
	}

	public boolean getActive() throws StdQTException {
		// Any non-zero byte counts as active.
		boolean a = GetMovieActive(_ID()) != 0;
		StdQTException.checkError(GetMoviesError());
		return a;
	}

	public void invalidateRegion(Region invalidRgn) throws StdQTException {
		StdQTException.checkError(InvalidateMovieRegion(_ID(), QTObject.ID(invalidRgn)));
	}

	/** Gives the movie time to play and draw, for up to maxMilliSecToUse. */
	public void task(int maxMilliSecToUse) throws StdQTException {
		synchronized (QTNative.globalsLock) {
			// The lock is held across both the call and the status read, so the error reported
			// belongs to this call.
			MoviesTask(_ID(), maxMilliSecToUse);
			StdQTException.checkError(GetMoviesError());
		}
	}

	/** Draws what the movie needs to redraw. */
	public void update() throws StdQTException {
		StdQTException.checkError(UpdateMovie(_ID()));
	}

	/** Loads the given part of the movie into memory; the progress procedure follows it. */
	public void loadIntoRam(int time, int duration, int flags) throws StdQTException {
		StdQTException.checkError(LoadMovieIntoRam(_ID(), time, duration, flags));
	}

	/** The procedure told the progress of long operations; null removes it. */
	public void setProgressProc(MovieProgress mp) throws StdQTException {
		MoviesDispatcher d = mp == null ? null : new MoviesDispatcher(this, mp);
		// The dispatcher's id is handed over as the procedure with a refcon of 0, and a procedure
		// of 0 removes it.
		SetMovieProgressProc(_ID(), d == null ? 0 : d.ID(), 0);
		// The old dispatcher is released only after the toolbox has been given the new one.
		progress = replace(progress, d);
	}

	/** The procedure called when the movie has drawn (flags: movieDrawingCallWhenChanged 0, movieDrawingCallAlways 1); null removes it. */
	public void setDrawingCompleteProc(int flags, MovieDrawingComplete proc) throws StdQTException {
		MoviesDispatcher d = proc == null ? null : new MoviesDispatcher(this, proc);
		SetMovieDrawingCompleteProc(_ID(), flags, d == null ? 0 : d.ID(), 0);
		drawing = replace(drawing, d);
	}

	/** The procedure called before the movie executes wired actions; null removes it. */
	public void setExecuteWiredActionsProc(ExecutingWiredAction wa) throws StdQTException {
		MoviesDispatcher d = wa == null ? null : new MoviesDispatcher(this, wa);
		// Here the status is checked before the stored dispatcher is replaced.
		StdQTException.checkError(SetMovieExecuteWiredActionsProc(_ID(), d == null ? 0 : d.ID(), 0));
		wired = replace(wired, d);
	}

	/** Executes the wired actions of an atom container on the movie. */
	public void executeWiredActions(int flags, AtomContainer actions) throws StdQTException {
		StdQTException.checkError(MovieExecuteWiredActions(_ID(), flags, QTObject.ID(actions)));
	}

	/**
	 * Cleans up the closure of the dispatcher being replaced, if there is one, and returns the new
	 * one, which may be null, for the caller to store.
	 */
	private static MoviesDispatcher replace(MoviesDispatcher old, MoviesDispatcher d) {
		if (old != null) old.cleanupMethodClosure();
		return d;
	}

	private static native int NewMovie(int flags);
	private static native short GetMoviesError();
	private static native int SGGetMovie(int sg);
	private static native int NewMovieTrack(int movie, int width, int height, short volume);
	private static native int GetMovieTrackCount(int movie);
	private static native int GetMovieTimeScale(int movie);
	private static native void SetMovieTimeScale(int movie, int timeScale);
	private static native int GetMovieDuration(int movie);
	private static native int GetMovieTime(int movie, int timeRecord);
	private static native int GetMovieRate(int movie);
	private static native void SetMovieRate(int movie, int rate);
	private static native void StopMovie(int movie);
	private static native short PrerollMovie(int movie, int time, int rate);
	private static native short PrePrerollMovie(int movie, int time, int rate, int proc);
	private static native void GetMovieBox(int movie, byte[] rect);
	private static native void SetMovieBox(int movie, byte[] rect);
	private static native void GetMovieGWorld(int movie, int[] port, int[] gdh);
	private static native void SetMovieGWorld(int movie, int port, int gdh);
	private static native void SetMovieActive(int movie, byte active);
	private static native byte GetMovieActive(int movie);
	private static native short InvalidateMovieRegion(int movie, int rgn);
	private static native void MoviesTask(int movie, int maxMilliSecToUse);
	private static native short UpdateMovie(int movie);
	private static native short LoadMovieIntoRam(int movie, int time, int duration, int flags);
	private static native void SetMovieProgressProc(int movie, int proc, int refcon);
	private static native void SetMovieDrawingCompleteProc(int movie, int flags, int proc, int refcon);
	private static native short SetMovieExecuteWiredActionsProc(int movie, int proc, int refcon);
	private static native short MovieExecuteWiredActions(int movie, int flags, int actions);
}
