/*
 * Wraps a generic 'gnrc' media on a track, either newly created with a time scale and optional
 * data reference or bound to an existing native handle. It supplies its parent the plain sample
 * description and the base media handler for that kind.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public final class BaseMedia extends Media {
  private static boolean apriori = QTSession.apriori();

  public BaseMedia(Track at, int timeScale, DataRef dataRef)
    throws QTException
  {
    super(at, 1735291491 /* 'gnrc' */, timeScale, dataRef);
  }

  public BaseMedia(Track at, int timeScale)
    throws QTException
  {
    this(at, timeScale, null);
  }

  BaseMedia(int handle, Track track)
    throws QTException
  {
    super(track, handle);
  }

  SampleDescription makeDescription()
    throws QTException
  {
    return new SampleDescription(1735291491 /* 'gnrc' */);
  }

  MediaHandler makeHandler(int mediaHandler, Object creator)
    throws StdQTException
  {
    return new MediaHandler(mediaHandler, creator);
  }
}
