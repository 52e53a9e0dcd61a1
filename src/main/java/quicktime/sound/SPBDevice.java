package quicktime.sound;

import quicktime.QTObject;

/** A Sound Input Manager device; QTObjectManagement closes it. */
public final class SPBDevice extends QTObject {
  SPBDevice(int id) {
    // Package-private: only this package wraps device ids, always with a null owner.
    super(id, null);
  }
}
