package quicktime.std.image;

import quicktime.QTObject;

/** An image decompression sequence; ended through QTObjectManagement (CDSequenceEnd). */
public final class DSequence extends QTObject {
  private DSequence(int id) {
    // Private: only this class wraps ids, with a null owner.
    super(id, null);
  }
}
