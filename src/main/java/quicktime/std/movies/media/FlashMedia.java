/*
 * Flash ('flsh') media on a track, created new or bound to an existing native handle. Its factory
 * hooks give the parent a fresh FlashDescription and a FlashMediaHandler. getFlashHandler wraps
 * the native media handler in a new handler object on every call. getFlashDescription fills a new
 * description from the sample description at the given index.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public final class FlashMedia extends Media {
  private static boolean apriori = QTSession.apriori();

  public FlashMedia(Track at, int timeScale, DataRef dataRef)
    throws QTException
  {
    super(at, 1718383464 /* 'flsh' */, timeScale, dataRef);
  }

  public FlashMedia(Track at, int timeScale)
    throws QTException
  {
    this(at, timeScale, null);
  }

  FlashMedia(int handle, Track track)
    throws QTException
  {
    super(track, handle);
  }

  final SampleDescription makeDescription()
    throws QTException
  {
    return new FlashDescription();
  }

  final MediaHandler makeHandler(int mediaHandler, Object creator)
    throws StdQTException
  {
    return new FlashMediaHandler(mediaHandler, creator);
  }
  
  public FlashMediaHandler getFlashHandler() 
    throws StdQTException
  {
    return new FlashMediaHandler(getNativeMediaHandler(), this);
  }
  
  public FlashDescription getFlashDescription(int index) 
    throws QTException
  {
    FlashDescription fd = new FlashDescription();
    getNativeSampleDescription(index, fd);
    return fd;
  }
}
