package quicktime.std.qtcomponents;

/** A time code: its definition, its time and its frame number. */
public final class TimeCodeInfo {
  public final TimeCodeDef definition;
  public final TimeCodeTime time;
  public final int frameNumber;

  /**
   * Keeps the references as given; definition and time are shared, not copied.
   */
  public TimeCodeInfo(TimeCodeDef definition, TimeCodeTime time, int frameNumber) {
    this.definition = definition;
    this.time = time;
    this.frameNumber = frameNumber;
  }
}
