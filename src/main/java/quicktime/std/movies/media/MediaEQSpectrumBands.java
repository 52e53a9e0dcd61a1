package quicktime.std.movies.media;

import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

/** The bands of a sound equalizer: their count (int) @0, then each band's frequency (UnsignedFixed, Hz). */
public final class MediaEQSpectrumBands extends QTByteObject {
	public MediaEQSpectrumBands(int count) {
		// 4 bytes of count plus 4 per band, e.g. 10 bands take 44 bytes.
		super(4 + 4 * count);
		setIntAt(0, count);
	}

	public int getCount() {
		return getIntAt(0);
	}

	public float getFrequency(int band) {
		// Bands count from 0, e.g. band 2 is at offset 12.
		return QTUtils.UFix2X(getIntAt(4 + 4 * band));
	}

	public void setFrequency(int band, float hz) {
		setIntAt(4 + 4 * band, QTUtils.X2UFix(hz));
	}
}
