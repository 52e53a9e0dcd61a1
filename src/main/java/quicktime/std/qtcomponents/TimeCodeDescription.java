package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.std.movies.media.SampleDescription;

/** The sample description of time code media: its TimeCodeDef at 20 (flags, fTimeScale, frameDuration, numFrames). */
public final class TimeCodeDescription extends SampleDescription {
  /**
   * 34 bytes in all. The TimeCodeDef fields sit at 20, 24, 28 and 32.
   */
  public TimeCodeDescription() throws QTException {
    // data format 'tmcd'
    super(34, true, 1953325924);
  }

  public TimeCodeDef getTimeCodeDef() {
    // A byte above 127 reads as negative here, but the TimeCodeDef constructor keeps only its low
    // 8 bits.
    return new TimeCodeDef(getIntAt(20), getIntAt(24), getIntAt(28), getByteAt(32));
  }

  public void setTimeCodeDef(TimeCodeDef def) {
    setIntAt(20, def.getFlags());
    setIntAt(24, def.getTimeScale());
    setIntAt(28, def.getFrameDuration());
    setByteAt(32, (byte) def.getNumFrames());
  }
}
