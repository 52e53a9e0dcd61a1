package quicktime.std.image;

import quicktime.QTObject;

/** An image compression sequence; ended through QTObjectManagement (CDSequenceEnd). */
public final class CSequence extends QTObject {
  private CSequence(int id) {
    // Private: only this class wraps ids, with a null owner.
    super(id, null);
  }
}
