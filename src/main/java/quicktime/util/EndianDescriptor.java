package quicktime.util;

import java.util.Vector;

/** Describes which fields of a structure EndianOrder flips: a list of flip specs, or all 16 or 32 bit words. */
public final class EndianDescriptor {
	/**
	 * For the flip-all kinds, kind is also the word size in bits: 16 gives 2-byte words, 32 gives
	 * 4-byte words.
	 */
	static final int kFlipSpecs = 0, kFlipAll16 = 16, kFlipAll32 = 32;

	/** Flips every 32-bit word of the structure. */
	public static final EndianDescriptor flipAll32 = new EndianDescriptor(kFlipAll32);
	/** Flips every 16-bit word of the structure. */
	public static final EndianDescriptor flipAll16 = new EndianDescriptor(kFlipAll16);

	final int kind;
	/**
	 * Read only when kind is kFlipSpecs. The flip-all kinds ignore it.
	 */
	final Vector specs = new Vector();

	public EndianDescriptor(int kind) {
		this.kind = kind;
	}

	public void addFlipSpec(EndianFlipSpec spec) {
		specs.addElement(spec);
	}
}
