package quicktime.std.movies;

/** A QTAtom: the offset of an atom in its atom container. */
public final class Atom {
	/**
	 * An offset, meaningful only with the container it came from.
	 */
	private final int atom;

	Atom(int atom) {
		this.atom = atom;
	}

	public int getAtom() {
		return atom;
	}
}
