/*
 * Wraps a 16-byte native record in place. Its getters read the ints at offsets 0, 4 and 8 as an
 * atom container, an atom and a track, each owned by this object.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.QTPointerRef;

public final class ResolvedQTEventSpec extends QTPointerRef {

	private static boolean apriori=QTSession.apriori();

	public static final int kNativeSize = 16;

	ResolvedQTEventSpec(int ptr, Object owner) {
		super(ptr, kNativeSize, owner);
	}

	public AtomContainer getContainer() {
		return new AtomContainer(getIntAt(0), this, false);
	}

	public Atom getAtom() {
		int atom = getIntAt(4);
		// A zero atom is returned as null, not wrapped.
		return atom == 0 ? null : new Atom(atom);
	}

	public Track getTargetTrack() throws QTException {
		return new Track(getIntAt(8), this);
	}

}
