/*
 * Video media handler that also answers the audio calls of AudioMediaHandler: balance, level
 * metering, equalizer and bass/treble. Each method calls a static native with the handler's _ID()
 * and hands the returned status to StdQTException.checkError, so a failure throws before any
 * output is read. Outputs arrive in arrays sized here, either from the caller's requested count or
 * from LevelMeterInfo.kNativeSize. They are converted to Java values only after that check.
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

public class MPEGMediaHandler extends VideoMediaHandler implements AudioMediaHandler
{
  MPEGMediaHandler(int mediaHandler, Object creator)
  {
    super(mediaHandler, creator);
  }

  /**
   * Gets the relative strength of the audio in the right and left channels.
   * @see AudioMediaHandler
   */
  public final float getBalance() throws StdQTException
  {
    final short[] balance = new short[1];
    StdQTException.checkError(MediaGetSoundBalance(_ID(), balance));
    // The native call fills a short, which QTUtils.ShortFix2X converts to the returned float.
    return QTUtils.ShortFix2X(balance[0]);
  }

  /**
   * Sets the relative strength of the audio in the right and left channels.
   * @param balance :  x > 0 means MORE right than left,
   *                   x == 0 means both channels equal,
   *                   x < 0 means MORE left than right
   */
  public final void setBalance(float balance) throws StdQTException
  {
    StdQTException.checkError(MediaSetSoundBalance(_ID(), QTUtils.X2ShortFix(balance)));
  }

  public final boolean getSoundLevelMeteringEnabled() throws StdQTException
  {
    final byte[] isEnabled = new byte[1];
    StdQTException.checkError(MediaGetSoundLevelMeteringEnabled(_ID(), isEnabled));
    return (isEnabled[0] != 0);
  }

  public final void setSoundLevelMeteringEnabled(boolean enabled) throws StdQTException
  {
    StdQTException.checkError(MediaSetSoundLevelMeteringEnabled(_ID(), (byte) (enabled ? 1 : 0)));
  }

  public final LevelMeterInfo getSoundLevelMeterInfo() throws StdQTException
  {
    // Buffer of exactly kNativeSize, 4 bytes, matching the layout LevelMeterInfo reads.
    final byte[] pLevelsBuffer = new byte[LevelMeterInfo.kNativeSize];
    StdQTException.checkError(MediaGetSoundLevelMeterInfo(_ID(), pLevelsBuffer));
    return new LevelMeterInfo(pLevelsBuffer);
  }

  public final MediaEQSpectrumBands getSoundEqualizerBands(int bands) throws StdQTException
  {
    // The object is sized from the requested band count and its bytes are handed to the native
    // call; the same object is then returned.
    final MediaEQSpectrumBands eqBands = new MediaEQSpectrumBands(bands);
    StdQTException.checkError(MediaGetSoundEqualizerBands(_ID(), eqBands.getBytes()));
    return eqBands;
  }

  public final void setSoundEqualizerBands(MediaEQSpectrumBands bands) throws StdQTException
  {
    StdQTException.checkError(MediaSetSoundEqualizerBands(_ID(), bands.getBytes()));
  }

  public final void setSoundBassAndTreble(int bass, int treble) throws StdQTException
  {
    // Casting to short keeps only the low 16 bits, e.g. 40000 becomes -25536.
    StdQTException.checkError(MediaSetSoundBassAndTreble(_ID(), (short) bass, (short) treble));
  }

  public final int[] getSoundBassAndTreble() throws StdQTException
  {
    final short[] bass   = {(short) 0};
    final short[] treble = {(short) 0};
    StdQTException.checkError(MediaGetSoundBassAndTreble(_ID(), bass, treble));
    // Returned as {bass, treble}; the shorts widen to int with their sign.
    return new int[] {bass[0], treble[0]};
  }

  public final int[] getSoundEqualizerBandLevels(int bands) throws StdQTException
  {
    // One byte per requested band; 0 bands gives an empty result, and a negative count throws
    // NegativeArraySizeException before the native call.
    byte[] values = new byte[bands];
    StdQTException.checkError(MediaGetSoundEqualizerBandLevels(_ID(), values));
    int[] intValues = new int[values.length];
    for( int i=0; i < intValues.length; i++)
      intValues[i] = QTUtils.UByte2Int(values[i]);
    return intValues;
  }


  private static native int MediaGetSoundBalance(int mediaHandler, short[] balanceRef);
  private static native int MediaSetSoundBalance(int mediaHandler, short balance);
  private static native int MediaGetSoundLevelMeteringEnabled(int mediaHandler, byte[] enabledRef);
  private static native int MediaSetSoundLevelMeteringEnabled(int mediaHandler, byte enable);
  private static native int MediaGetSoundEqualizerBands(int mediaHandler, byte[] bandsPtr);
  private static native int MediaSetSoundEqualizerBands(int mediaHandler, byte[] bandsPtr);
  private static native int MediaSetSoundBassAndTreble(int mediaHandler, short bass, short treble);
  private static native int MediaGetSoundBassAndTreble(int mediaHandler, short[] bass, short[] treble);
  private static native int MediaGetSoundLevelMeterInfo(int mediaHandler, byte[] levelsPtr);
  private static native int MediaGetSoundEqualizerBandLevels(int mediaHandler, byte[] levelsPtr);
}
