/*
 * Bridges native movie and movie-controller callbacks to Java handler objects. Each constructor
 * binds one handler and records the name and signature of the private method that handles it. ID()
 * registers this object with QTCallbackManagement under that name and signature, and returns
 * hashCode. Native code then calls that method, which turns raw pointers and fixed-point values
 * into Java objects and passes them to the handler. cleanupMethodClosure() undoes the
 * registration.
 */
package quicktime.std.movies;

import java.security.AccessController;
import java.security.PrivilegedAction;

import quicktime.QTCallbackManagement;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.clocks.TimeRecord;
import quicktime.util.QTUtils;
import quicktime.util.StringHandle;

/**
* The MoviesDispatcher class forwards native movie and movie controller
* callbacks to their Java handlers.
*/
final class MoviesDispatcher {

	/**
	 * name and typeString name the method that native code calls back and its signature in JVM
	 * descriptor form; for example "(ISSII)S" matches movieProgress, which takes int, short,
	 * short, int, int and returns short.
	 */
	private String name;
	private String typeString;
	private int procInfo;	
	/**
	 * Set only by the filter constructor, as the negation of its doIdle argument.
	 */
	private boolean dontDoIdle;
	/**
	 * Each constructor sets only the handler and target fields it needs; the others stay null.
	 */
	private Movie mov;
	private MovieController movCont;
	private MovieProgress mp;
	private MoviePrePreroll mppr;
	private MovieDrawingComplete mdc;
	private ActionFilter filter;
	private ExecutingWiredAction wa;

	MoviesDispatcher(Movie mov, MovieProgress mp) {	
		this.name = "movieProgress";
		this.typeString = "(ISSII)S";
		this.procInfo = 64224;
		this.mp = mp;
		this.mov = mov;
	}

	MoviesDispatcher(Movie mov, MoviePrePreroll mppr) {
		this.name = "moviePrePrerollCompleteProc";
		this.typeString = "(ISI)V";
		this.procInfo = 3776;
		this.mov = mov;
		this.mppr = mppr;
	}

	MoviesDispatcher(Movie mov, MovieDrawingComplete mdc) {
		this.name = "movieDrawingCompleteProc";
		this.typeString = "(II)S";
		this.procInfo = 992;
		this.mov = mov;
		this.mdc = mdc;
	}

	MoviesDispatcher(MovieController movCont,ActionFilter filter,boolean doIdle) {
		this.name = "mcFilterProc";
		this.typeString = "(ISII)I";
		this.procInfo = 16080;
		this.movCont = movCont;
		this.filter = filter;
		this.dontDoIdle = !doIdle;
	}

	MoviesDispatcher(Movie mov, ExecutingWiredAction wa) {
		this.name = "executeWiredActions";
		this.typeString = "(IIII)S";
		this.procInfo = 16352;
		this.mov = mov;
		this.wa = wa;
	}

	/**
	* movieProgress in Java.
	*/
	private short movieProgress(	int theMovie, 
											short message, 
											short whatHappened, 
											int percentDone,
											int refcon
									) {
		// Fix2X converts the 16.16 fixed-point percentage to a float, so 0x8000 becomes 0.5; the
		// handler's int result is narrowed to a short.
		int err = mp.execute(mov, message, whatHappened, QTUtils.Fix2X(percentDone));
		if (err != 0)
			return (short)err;
		else
			return 0;
	}

	/**
	* moviePrePrerollCompleteProc in Java.
	*/
	private void moviePrePrerollCompleteProc(	int theMovie, 
													short message, 
													int refcon
												) {
		// The registration is dropped before the handler runs, so it is removed even if execute
		// throws.
		cleanupMethodClosure();
		mppr.execute(mov, message);
	}

	/**
	* movieDrawingCompleteProc in Java.
	*/
	private short movieDrawingCompleteProc(	int theMovie, 
													int refcon
											) {
		// The handler's int result is truncated to 16 bits.
		return (short)(mdc.execute(mov));
	}

	public short executeWiredActions(
		int theMC, 
		int action, 
		int flags, 
		int params) {
		// The controller and action arguments are not forwarded; the handler gets only the flags
		// and params wrapped as an atom container owned by this dispatcher.
		return wa.execute(mov, flags, new AtomContainer(params, this, false));
	}

	/**
	 * Routes each action code to the filter overload that matches its params layout and returns 1
	 * when the filter returns true, else 0. Where params must be a pointer and is null, the method
	 * returns 0 without calling the filter. Codes not listed also return 0.
	 */
	private int mcFilterProc(	int mc, 
										short action, 
										int params, 
										int refCon
									) {
		// idle actions are skipped unless they were requested
		if (action == 1 && dontDoIdle) return 0;	
		boolean result = false;

		switch(action) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 26:
			case 50:
			case 58:
			case 61:
			case 77:
			case 86:
				// These codes carry no payload, so only the action is passed.
				result = filter.execute(movCont, action);
				break;

			case 8:
			case 55:
			case 83:
			case 84:
				// Here params is itself a 16.16 fixed-point value, not a pointer.
				result = filter.execute(movCont, action, QTUtils.Fix2X(params));
				break;

			case 12:
			case 29:
			case 30:
			case 53:
			case 54:
				// params points to a time record, which is wrapped in place rather than copied
				// into Java.
				if (params == 0) 
					return 0; 
				else 
					result = filter.execute(movCont, action, new AFTimeRecord(params,this));
				break;

			case 14:
			case 82:
				// The low 16 bits are read as an 8.8 fixed-point value.
				result = filter.execute(movCont, action, QTUtils.ShortFix2X((short)params));
				break;

			case 15:
				if (params == 0) return 0;
				// In/out value: the short at params is read, and the handler may change the array
				// element. It is written back only when the handler returns true.
				float[] shortFixValue = new float[]{QTUtils.ShortFix2X(getShortFromPointer(params, 0))};
				result = filter.execute(movCont, action, shortFixValue);
				if (result) setShortInPointer(params, 0, QTUtils.X2ShortFix(shortFixValue[0]));
				break;

			case 18:
			case 38:
			case 85:
				result = filter.execute(movCont, action, params);
				break;

			case 21:
			case 23:
			case 32:
			case 34:
			case 36:
			case 40:
			case 48:
			case 52:
			case 57:
				// Any nonzero params counts as true.
				result = filter.execute(movCont, action, params != 0);
				break;

			case 22:
			case 24:
			case 33:
			case 35:
			case 37:
			case 41:
			case 43:
			case 44:
			case 51:
			case 56:
			case 92:
				if (params == 0) return 0;
				// In/out flag byte; when the handler returns true it is written back as exactly 1
				// or 0.
				boolean[] flag = new boolean[]{getByteFromPointer(params, 0) != 0};
				result = filter.execute(movCont, action, flag);
				if (result) setByteInPointer(params, 0, (byte)(flag[0] ? 1: 0));
				break;

			case 25:
			case 49:
				if (params == 0) return 0;
				QDRect rect = new QDRect();
				// The bytes at params fill the rect's backing array, whose own length sets the
				// copy size. This overload gets no action code.
				copyPointerToArray(params, 0, rect.getRect(), 0, rect.getRect().length);
				result = filter.execute(movCont, rect);
				break;

			case 39:
			case 91:
				if (params == 0) return 0;				
				// In/out int, written back only on a true result.
				int[] v = new int[]{getIntFromPointer(params, 0)};
				result = filter.execute(movCont, action, v);
				if (result) setIntInPointer(params, 0, v[0]);
				break;
			case 42:
				if (params == 0) return 0;
				// In/out fixed value: converted to float for the handler and back with X2Fix when
				// the result is true.
				float[] fixedValue = new float[]{QTUtils.Fix2X(getIntFromPointer(params, 0))};
				result = filter.execute(movCont, action, fixedValue);
				if (result) setIntInPointer(params, 0, QTUtils.X2Fix(fixedValue[0]));
				break;

			case 59:
			case 76:
				if (params == 0) return 0;
				// Passing false makes AFStringHandle use format code 1 rather than the Pascal code
				// 2.
				result = filter.execute(movCont, action, new AFStringHandle(params,this,false));
				break;

			case 63:
			case 64:
				if (params == 0) return 0;
				result = filter.execute(movCont, action, new ResolvedQTEventSpec(params,this));
				break;

			case 67:
				// The low 16 bits become the first QDPoint argument and the high 16 bits the
				// second; for example, 0x00200010 gives 16 and 32.
				result = filter.execute(movCont, action, new QDPoint(params & 0xffff, params >>> 16));
				break;

			case 68:
				if (params == 0) return 0;
				int[] hand = new int[]{0};
				// Pascal string: length byte plus characters
				PtrToHand(params, hand, (getByteFromPointer(params, 0) & 0xff) + 1);
				// PtrToHand stored the new handle in hand[0]. For a length byte of 5, six bytes
				// were copied.
				result = filter.execute(movCont, action, new AFStringHandle(hand[0],null,true));
				break;
			case 69:
				if (params == 0) return 0;
				int[] urlHand = new int[]{0};
				int urlLen = 0;
				// params points to a record holding an int at offset 0, which is passed on, and a
				// C string pointer at offset 4.
				int url = getIntFromPointer(params, 4);
				if (url == 0) return 0;
				// length of the C string including its terminator
				while (getByteFromPointer(url, urlLen++) != 0) {}
				// Example: for "ab" the loop reads 'a', 'b' and the terminator, leaving urlLen at
				// 3.
				PtrToHand(url, urlHand, urlLen);
				result = filter.execute(movCont, action, 
					getIntFromPointer(params,0),
					new AFStringHandle(urlHand[0],null,false));
				break;

			case 70:
				if (params == 0) return 0;
				result = filter.execute(
					movCont, 
					action, 
					new QTGetExternalMovieRecord(params, this));
				break;
			case 71:
				if (params == 0) return 0;
				int rec = getIntFromPointer(params,0);
				// Masking with 0xff keeps lengths 128–255 positive, so a byte of -1 gives 255. The
				// name bytes start at offset 1 and are decoded with the platform default charset.
				int len = getByteFromPointer(rec,0) & 0xff;
				byte[] name = new byte[len];
				copyPointerToArray(rec, 1, name, 0, len);
				result = filter.execute(
					movCont, 
					action, 
					new AFTimeRecord(params+4, this), 
					new String(name));
				break;

			case 72:
				if (params == 0) return 0;
				int atoms = getIntFromPointer(params,4);				
				result = filter.execute(
					movCont, 
					action, 
					new AtomContainer(getIntFromPointer(params,0), this, false),
					atoms == 0 ? null : new Atom(atoms)
				);
				break;

			default:
				break;
		}
		return result ? 1 : 0;
	}

	/**
	 * Registration runs inside doPrivileged, so it uses this class's permissions rather than the
	 * caller's; hashCode is the value returned.
	 */
	int ID() {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				QTCallbackManagement.registerForCallback(
					MoviesDispatcher.this, 
					MoviesDispatcher.this.name, 
					MoviesDispatcher.this.typeString);
				return null;
			}
		});
		return hashCode();
	}
	
	/**
	 * Unregisters this dispatcher from QTCallbackManagement, also under doPrivileged.
	 */
	void cleanupMethodClosure() {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				QTCallbackManagement.unregisterForCallback(
					MoviesDispatcher.this);
				return null;
			}
		});
	}

	/**
	 * Native accessors that read or write a value at an offset from a raw address; PtrToHand
	 * copies size bytes into a new handle and stores it in htrg[0].
	 */
	private static native short getShortFromPointer(int ptr,int offset);
	private static native void setShortInPointer(int ptr,int offset,short val);
	private static native void setIntInPointer(int ptr,int offset,int val);
	private static native int getIntFromPointer(int ptr,int offset);
	private static native byte getByteFromPointer(int ptr,int offset);
	private static native void setByteInPointer(int ptr,int offset,byte val);
	private static native void copyPointerToArray(int ptr, int offset, byte[] array, int start, int size);
	private static native short PtrToHand(int pptr, int[] htrg, int size);

// ---------------------------------------- inner classes

	static class AFTimeRecord extends TimeRecord {
		AFTimeRecord(int ptr, Object owner) {
			super(ptr, owner);
		}
	}

	/**
	 * The pascal flag chooses the StringHandle format code: 2 for a length-prefixed string, 1
	 * otherwise.
	 */
	static class AFStringHandle extends StringHandle {
		private AFStringHandle(int ptr, Object owner, boolean pascal) {
			super(ptr, owner, pascal ? 2 : 1);
		}
	}

}
