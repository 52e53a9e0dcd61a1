/*
 * Creates new native media of the sprite type code on a track, or wraps existing media, and
 * supplies SpriteDescription and SpriteMediaHandler wrappers. Each getter builds a new Java
 * wrapper per call.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

/**
* Wrapper class for a SpriteMedia.
*/
public final class SpriteMedia extends Media  {
  private static boolean apriori = QTSession.apriori();
  
  public SpriteMedia(Track theTrack, int timeScale, DataRef dataRef) throws QTException {
    super(theTrack, 1936749172 /* 'sprt' */, timeScale, dataRef);
  }

  public SpriteMedia(Track theTrack, int timeScale) throws QTException {
    // Passes a null data reference on to the three-argument constructor.
    this(theTrack, timeScale, null);
  }

  /**
   * Wraps a native media ID that already exists for the track.
   */
  SpriteMedia(int nativeMedia, Track track) throws QTException {
    super(track, nativeMedia);
  }

  final SampleDescription makeDescription() throws QTException {
    return new SpriteDescription();
  }

  final MediaHandler makeHandler(int handle, Object owner) throws StdQTException{
    return new SpriteMediaHandler(handle, owner);
  }
  
  /**
   * Gets the SpriteMediaHandler.
   * @see quicktime.std.movies.media.MediaHandler
   * @return the SpriteMediaHandler
   */
  public SpriteMediaHandler getSpriteHandler() throws StdQTException {
    // The media itself becomes the handler's owner.
    return new SpriteMediaHandler(getNativeMediaHandler(), this);
  }
  
  /**
   * Same body as getSpriteDescription: it returns a SpriteDescription filled for the index.
   */
  public SpriteDescription getSoundDescription(int index) throws QTException {
    SpriteDescription sD = new SpriteDescription();
    getNativeSampleDescription(index, sD);
    return sD;
  }

  public SpriteDescription getSpriteDescription(int index) throws QTException {
    // A 28-byte sprite description that getNativeSampleDescription then fills for the given index.
    SpriteDescription sD = new SpriteDescription();
    getNativeSampleDescription(index, sD);
    return sD;
  }
}
