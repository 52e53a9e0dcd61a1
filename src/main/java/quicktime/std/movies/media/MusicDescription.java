package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;

/** A music media's sample description: the base description and the music flags. */
public final class MusicDescription extends SampleDescription {
  private static boolean apriori = QTSession.apriori();
  public static final int kNativeSize = 20;

  public MusicDescription() throws QTException {
    // Allocates kNativeSize (20) bytes for the description.
    super(kNativeSize, true, 1836413801 /* 'musi' */);
  }

  private MusicDescription(int handle) {
    super(handle, null, false);
  }

  public Object clone() {
    // The copy gets its own handle and no owner.
    return new MusicDescription(makeAndCopyHandle());
  }
}
