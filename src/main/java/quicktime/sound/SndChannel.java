package quicktime.sound;

import quicktime.QTObject;

/** A Sound Manager channel; QTObjectManagement disposes it (SndDisposeChannel), at once if quietNow. */
public final class SndChannel extends QTObject {
  /**
   * Fixed when the channel is made; it decides whether disposal stops the sound at once.
   */
  private final boolean quietNow;

  SndChannel(int id, boolean quietNow) {
    super(id, null);
    this.quietNow = quietNow;
  }

  public boolean isQuietNow() {
    return quietNow;
  }
}
