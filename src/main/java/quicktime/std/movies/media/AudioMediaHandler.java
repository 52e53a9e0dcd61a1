/*
 * Declares the audio controls of a sound media handler: balance, level metering, equalizer bands
 * and levels, and bass and treble. Each call may throw StdQTException. The equalizer methods take
 * the band count or a MediaEQSpectrumBands describing the bands.
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;

/** The audio controls of a media handler that plays sound. */
public interface AudioMediaHandler {
	float getBalance() throws StdQTException;
	void setBalance(float balance) throws StdQTException;
	boolean getSoundLevelMeteringEnabled() throws StdQTException;
	void setSoundLevelMeteringEnabled(boolean enabled) throws StdQTException;
	LevelMeterInfo getSoundLevelMeterInfo() throws StdQTException;
	MediaEQSpectrumBands getSoundEqualizerBands(int bands) throws StdQTException;
	void setSoundEqualizerBands(MediaEQSpectrumBands bands) throws StdQTException;
	void setSoundBassAndTreble(int bass, int treble) throws StdQTException;
	int[] getSoundBassAndTreble() throws StdQTException;
	int[] getSoundEqualizerBandLevels(int bands) throws StdQTException;
}
