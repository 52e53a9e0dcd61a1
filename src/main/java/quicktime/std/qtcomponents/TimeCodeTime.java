package quicktime.std.qtcomponents;

import quicktime.util.QTByteObject;

/** TimeCodeRecord: hours, minutes (bit 7: negative), seconds, frames; a counter time code keeps the frame count as an int. */
public final class TimeCodeTime extends QTByteObject {
  public TimeCodeTime() {
    super(4);
  }

  public TimeCodeTime(int hours, int minutes, int seconds, int frames, boolean negative) {
    this();
    setByteAt(0, (byte) hours);
    // Bit 7 of the minutes byte carries the sign, so minutes must stay below 128 or they spill
    // into it.
    setByteAt(1, (byte) (minutes | (negative ? 0x80 : 0)));
    setByteAt(2, (byte) seconds);
    setByteAt(3, (byte) frames);
  }

  public int getHours() { return getByteAt(0) & 0xFF; }
  /**
   * The mask drops the sign bit set by the constructor.
   */
  public int getMinutes() { return getByteAt(1) & 0x7F; }
  public boolean isNegative() { return (getByteAt(1) & 0x80) != 0; }
  public int getSeconds() { return getByteAt(2) & 0xFF; }
  public int getFrames() { return getByteAt(3) & 0xFF; }
  /** The frame count of a counter (tcCounter) time code. */
  public int getCounter() { return getIntAt(0); }
}
