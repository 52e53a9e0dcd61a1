/*
 * MPEG media on a track, created new with a time scale and optional data reference or bound to an
 * existing native handle. Its factory hooks give the parent a plain 'MPEG' sample description and
 * an MPEGMediaHandler, which adds sound controls.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public final class MPEGMedia extends Media {
  private static boolean apriori = QTSession.apriori();

  public MPEGMedia(Track at, int timeScale, DataRef dataRef)
    throws QTException
  {
    super(at, 1297106247 /* 'MPEG' */, timeScale, dataRef);
  }

  public MPEGMedia(Track at, int timeScale)
    throws QTException
  {
    this(at, timeScale, null);
  }

  MPEGMedia(int handle, Track track)
    throws QTException
  {
    super(track, handle);
  }

  final SampleDescription makeDescription()
    throws QTException
  {
    return new SampleDescription(1297106247 /* 'MPEG' */);
  }

  final MediaHandler makeHandler(int mediaHandler, Object creator)
    throws StdQTException
  {
    return new MPEGMediaHandler(mediaHandler, creator);
  }
}
