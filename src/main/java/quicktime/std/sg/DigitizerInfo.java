/*
 * Reads a 42-byte DigitizerInfo record by fixed offsets: a short type at 0, four int flag words
 * from 2 to 17, and minimum and maximum destination sizes as shorts from 28 to 35. No getter reads
 * bytes 18 to 27.
 */
package quicktime.std.sg;

import quicktime.util.QTByteObject;

/** A video digitizer's DigitizerInfo record (42 bytes, 68k-aligned, as VDGetDigitizerInfo fills it). */
public final class DigitizerInfo extends QTByteObject {
	/**
	 * Package-private, so only code in this package creates the empty record.
	 */
	DigitizerInfo() { super(42); }

	public int getVdigType() { return getShortAt(0); }
	public int getInputCapabilityFlags() { return getIntAt(2); }
	public int getOutputCapabilityFlags() { return getIntAt(6); }
	public int getInputCurrentFlags() { return getIntAt(10); }
	public int getOutputCurrentFlags() { return getIntAt(14); }
	public int getMinDestHeight() { return getShortAt(28); }
	public int getMinDestWidth() { return getShortAt(30); }
	public int getMaxDestHeight() { return getShortAt(32); }
	public int getMaxDestWidth() { return getShortAt(34); }
}
