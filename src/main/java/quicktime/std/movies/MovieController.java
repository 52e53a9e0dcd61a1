/*
 * Wraps a native movie controller. The constructors either create it or open a 'play' component
 * and attach a movie to it. The controlled movie is kept in a static table under the controller's
 * id, so getMovie hands back the caller's own Movie object. _dispose drops that table entry and
 * removeMovie empties it. Most methods pass the controller id to one native call and hand the
 * result to StdQTException.checkError. The MCDoAction getters pass a byte buffer for the native
 * side to fill and read it in native byte order. Creation, setMovie, setPort and idle hold
 * QTNative.globalsLock.
 */
package quicktime.std.movies;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.comp.Component;
import quicktime.util.QTUtils;

/** A movie controller: the standard controller of QuickTime, over one or more movies. */
public class MovieController extends Component {
	/**
	 * Runs when the class initializes, so QTSession.apriori has run before any static native
	 * method here is called.
	 */
	private static boolean apriori = QTSession.apriori();

	/** The movies of each controller (by controller id), kept reachable while it controls them. */
	static Hashtable mcHashtable = new Hashtable();

	/**
	 * The port last given to setPort or to the four-argument constructor; getPort hands it back
	 * only while the native controller still reports the same port id.
	 */
	private QDGraphics port;
	/**
	 * The dispatcher installed as the native action filter, kept so cleanupMethodClosure can
	 * release it once it is replaced.
	 */
	private MoviesDispatcher filter;

	public MovieController(Movie theMovie) throws QTException {
		// Flags of 0 take the controller's default behaviour.
		this(theMovie, 0);
	}

	/** A controller attached to the movie, its bar below the movie's box. */
	public MovieController(Movie theMovie, int flags) throws QTException {
		// newController is static, so the native controller exists before the superclass is given
		// its id; null is passed as the owner.
		super(newController(theMovie, flags), null);
		// Registers the movie under this controller's id so the Movie object stays reachable while
		// controlled.
		keep(theMovie);
	}

	/** A controller of the given subtype, attached to the movie shown in window at location. */
	public MovieController(int subType, Movie theMovie, QDGraphics window, QDPoint location) throws QTException {
		// Opens the controller as a component of type 'play' with the caller's subtype, and then
		// attaches the movie separately.
		super(1886151033 /* 'play' */, subType);
		synchronized (QTNative.globalsLock) {
			// The location is passed as one packed int from getPoint.
			StdQTException.checkError(MCSetMovie(_ID(), QTObject.ID(theMovie), QTObject.ID(window), location.getPoint()));
		}
		// Cached so getPort can return this same object.
		port = window;
		keep(theMovie);
	}

	/**
	 * Reads GetMoviesError inside the same lock as NewMovieController, so the error read is the
	 * one from this call; a null rect is passed.
	 */
	private static int newController(Movie m, int flags) throws StdQTException {
		int mc;
		synchronized (QTNative.globalsLock) {
			mc = NewMovieController(QTObject.ID(m), null, flags);
			StdQTException.checkError(GetMoviesError());
		}
		return mc;
	}

	/**
	 * Replaces any entry for this id with a fresh Vector holding the movie, or with an empty
	 * Vector when m is null.
	 */
	private void keep(Movie m) {
		Vector v = new Vector();
		if (m != null) v.addElement(m);
		mcHashtable.put(new Integer(_ID()), v);
	}

	/**
	 * Only removes the table entry, so kept movies are no longer held through this controller.
	 */
	protected void _dispose() throws QTException {
		mcHashtable.remove(new Integer(_ID()));
	}

	/** The filter told of the controller's actions (idle actions too when doIdle); null removes it. */
	public void setActionFilter(ActionFilter filter, boolean doIdle) throws StdQTException {
		// The new dispatcher is built before it is installed; a null filter installs 0, which
		// clears the native filter.
		MoviesDispatcher d = filter == null ? null : new MoviesDispatcher(this, filter, doIdle);
		StdQTException.checkError(MCSetActionFilterWithRefCon(_ID(), d == null ? 0 : d.ID(), 0));
		// The old dispatcher is released only after checkError passes; if the native call fails,
		// this.filter and its closure stay as they were.
		if (this.filter != null) this.filter.cleanupMethodClosure();
		this.filter = d;
	}

	public void setActionFilter(ActionFilter filter) throws StdQTException {
		setActionFilter(filter, false);
	}

	public Movie getMovie() throws StdQTException {
		// Index 0 asks for the controller's first movie.
		int m = MCGetIndMovie(_ID(), (short) 0);
		StdQTException.checkError(GetMoviesError());
		if (m == 0) return null;
		// Returns the kept Movie whose id matches, e.g. native id 5 finds the kept movie with id
		// 5; otherwise a new Movie owned by this controller wraps the id.
		Vector v = (Vector) mcHashtable.get(new Integer(_ID()));
		for (int i = 0; v != null && i < v.size(); i++)
			if (QTObject.ID((Movie) v.elementAt(i)) == m) return (Movie) v.elementAt(i);
		return new Movie(m, this);
	}

	/**
	 * Detaches natively first, then empties the kept list but leaves the table entry in place.
	 */
	void removeMovie() throws StdQTException {
		StdQTException.checkError(MCRemoveMovie(_ID()));
		Vector v = (Vector) mcHashtable.get(new Integer(_ID()));
		if (v != null) v.removeAllElements();
	}

	public QDRect getBounds() throws StdQTException {
		QDRect r = new QDRect();
		// The native call writes the bounds into the byte array behind r.
		StdQTException.checkError(MCGetControllerBoundsRect(_ID(), r.getRect()));
		return r;
	}

	public void setBounds(QDRect bounds) throws StdQTException {
		StdQTException.checkError(MCSetControllerBoundsRect(_ID(), bounds.getRect()));
	}

	/** The port the controller draws into (the one last given to setPort). */
	public QDGraphics getPort() throws StdQTException {
		int p = MCGetControllerPort(_ID());
		StdQTException.checkError(GetMoviesError());
		// Gives null whenever the native port differs from the cached one, for example after the
		// port was changed by another route.
		return p == QTObject.ID(port) ? port : null;
	}

	public void setPort(QDGraphics gw) throws StdQTException {
		synchronized (QTNative.globalsLock) {
			StdQTException.checkError(MCSetControllerPort(_ID(), QTObject.ID(gw)));
		}
		port = gw;
	}

	public boolean getVisible() throws StdQTException {
		int v = MCGetVisible(_ID());
		// A negative result is an error code; any other nonzero value means visible.
		if (v < 0) throw new StdQTException(v);
		return v != 0;
	}

	public void setVisible(boolean visible) throws StdQTException {
		StdQTException.checkError(MCSetVisible(_ID(), (byte) (visible ? 1 : 0)));
	}

	public void activate() throws StdQTException {
		// Window 0 is passed, leaving the window choice to the native side.
		StdQTException.checkError(MCActivate(_ID(), 0, (byte) 1));
	}

	public void activate(QDGraphics window, boolean activate) throws StdQTException {
		StdQTException.checkError(MCActivate(_ID(), QTObject.ID(window), (byte) (activate ? 1 : 0)));
	}

	public void deactivate() throws StdQTException {
		StdQTException.checkError(MCActivate(_ID(), 0, (byte) 0));
	}

	public void idle() throws StdQTException {
		synchronized (QTNative.globalsLock) {
			// Idle runs under globalsLock like the other calls that may touch native globals.
			StdQTException.checkError(MCIdle(_ID()));
		}
	}

	public void draw() throws StdQTException {
		StdQTException.checkError(MCDraw(_ID(), 0));
	}

	public void invalidate(QDGraphics window, Region invalidRgn) throws StdQTException {
		StdQTException.checkError(MCInvalidate(_ID(), QTObject.ID(window), QTObject.ID(invalidRgn)));
	}

	/** A key press (character code and modifiers); with keys enabled the space bar starts and stops the movie. */
	public void key(int key, int modifiers) throws StdQTException {
		// Only the low 8 bits of key pass the byte cast, e.g. 0x120 reaches the native side as
		// 0x20.
		StdQTException.checkError(MCKey(_ID(), (byte) key, modifiers));
	}

	/** A mouse click at a point of the controller's port. */
	public void click(QDPoint where, int modifiers) throws StdQTException {
		// Window and event time are both passed as 0.
		StdQTException.checkError(MCClick(_ID(), 0, where.getPoint(), 0, modifiers));
	}

	public void play(float rate) throws StdQTException {
		// The rate is converted to the fixed-point form that the action takes as its parameter.
		StdQTException.checkError(MCDoAction(_ID(), (short) 8 /* mcActionPlay */, QTUtils.X2Fix(rate)));
	}

	public void prerollAndPlay(float rate) throws StdQTException {
		StdQTException.checkError(MCDoAction(_ID(), (short) 55 /* mcActionPrerollAndPlay */, QTUtils.X2Fix(rate)));
	}

	public void goToTime(TimeRecord time) throws StdQTException {
		StdQTException.checkError(MCDoAction(_ID(), (short) 12 /* mcActionGoToTime */, QTObject.ID(time)));
	}

	public void setVolume(float volume) throws StdQTException {
		StdQTException.checkError(MCDoAction(_ID(), (short) 14 /* mcActionSetVolume */, QTUtils.X2ShortFix(volume)));
	}

	public float getVolume() throws StdQTException {
		byte[] v = new byte[2];
		// The action writes a short fixed-point volume into the 2-byte buffer, which is read back
		// in native order.
		StdQTException.checkError(MCDoAction(_ID(), (short) 15 /* mcActionGetVolume */, v));
		return QTUtils.ShortFix2X(order(v).getShort(0));
	}

	public void setKeysEnabled(boolean enabled) throws StdQTException {
		// The boolean travels as the int 1 or 0 in the action's parameter.
		StdQTException.checkError(MCDoAction(_ID(), (short) 32 /* mcActionSetKeysEnabled */, enabled ? 1 : 0));
	}

	public boolean getKeysEnabled() throws StdQTException {
		byte[] b = new byte[1];
		StdQTException.checkError(MCDoAction(_ID(), (short) 33 /* mcActionGetKeysEnabled */, b));
		return b[0] != 0;
	}

	/** Sets the controller's flags (mcActionSetFlags). */
	public void setFlags(int flags) throws StdQTException {
		StdQTException.checkError(MCDoAction(_ID(), (short) 38 /* mcActionSetFlags */, flags));
	}

	public int getFlags() throws StdQTException {
		byte[] f = new byte[4];
		StdQTException.checkError(MCDoAction(_ID(), (short) 39 /* mcActionGetFlags */, f));
		// The 4 bytes hold an int written in host order, so they are read with the native order.
		return order(f).getInt(0);
	}

	public QDRect getTimeSliderRect() throws StdQTException {
		QDRect r = new QDRect();
		StdQTException.checkError(MCDoAction(_ID(), (short) 49 /* mcActionGetTimeSliderRect */, r.getRect()));
		return r;
	}

	public float getPlayRate() throws StdQTException {
		byte[] f = new byte[4];
		StdQTException.checkError(MCDoAction(_ID(), (short) 42 /* mcActionGetPlayRate */, f));
		// The int read back is a fixed-point rate, converted to float by Fix2X.
		return QTUtils.Fix2X(order(f).getInt(0));
	}

	private static ByteBuffer order(byte[] b) {
		// Wraps the array without copying and sets the platform's byte order, matching how the
		// native calls wrote the values.
		return ByteBuffer.wrap(b).order(ByteOrder.nativeOrder());
	}

	private static native int NewMovieController(int movie, byte[] movieRect, int flags);
	private static native short GetMoviesError();
	private static native int MCSetMovie(int mc, int movie, int port, int where);
	private static native int MCGetIndMovie(int mc, short index);
	private static native int MCRemoveMovie(int mc);
	private static native int MCSetActionFilterWithRefCon(int mc, int proc, int refCon);
	private static native int MCGetControllerBoundsRect(int mc, byte[] bounds);
	private static native int MCSetControllerBoundsRect(int mc, byte[] bounds);
	private static native int MCGetControllerPort(int mc);
	private static native int MCSetControllerPort(int mc, int port);
	private static native int MCGetVisible(int mc);
	private static native int MCSetVisible(int mc, byte visible);
	private static native int MCActivate(int mc, int window, byte activate);
	private static native int MCIdle(int mc);
	private static native int MCDraw(int mc, int window);
	private static native int MCInvalidate(int mc, int window, int rgn);
	private static native int MCKey(int mc, byte key, int modifiers);
	private static native int MCClick(int mc, int window, int where, int when, int modifiers);
	private static native int MCDoAction(int mc, short action, int params);
	private static native int MCDoAction(int mc, short action, byte[] params);
}
