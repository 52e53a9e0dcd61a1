package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

/**
*  SoundMedia in QTJ refers to the standard digitized
* sound in QuickTime, and not MIDI or other synthesized inputs.
* Use quicktime.std.movies.media.MusicMedia for these.
*/
public final class SoundMedia extends Media {
  private static boolean apriori = QTSession.apriori();
  
  /**
   * Create a new SoundMedia.
   * @param theTrack Track the SoundMedia is added to
   * @param timeScale Defines the granularity of time
   * @param dataRef Initial data reference
   * @exception quicktime.QTException
   * @see quicktime.std.movies.media.DataRef
   */
  public SoundMedia(Track theTrack, int timeScale, DataRef dataRef) throws QTException {
    // 'soun' fixes the media type. timeScale is the number of time units per second for this
    // media.
    super(theTrack, 1936684398 /* 'soun' */, timeScale, dataRef);
  }

  /**
   * Create a new SoundMedia.
   * @param theTrack Track the SoundMedia is added to
   * @param timeScale Defines the granularity of time
   * @exception quicktime.QTException
   * @see quicktime.std.movies.media.DataRef
   */
  public SoundMedia(Track theTrack, int timeScale) throws QTException {
    // Same as the three-argument form with a null data reference.
    this(theTrack, timeScale, null);
  }

  /**
   * Wraps an existing native media instead of creating one. Note the argument order differs from
   * super.
   */
  SoundMedia(int nativeMedia, Track track) throws QTException {
    super(track, nativeMedia);
  }

  final SampleDescription makeDescription() throws QTException {
    // A blank 36-byte description whose data format is 0.
    return new SoundDescription(0);
  }

  final MediaHandler makeHandler(int handle, Object owner) throws StdQTException{
    return new SoundMediaHandler(handle, owner);
  }

  /**
   * Gets the SoundMediaHandler.
   * @see quicktime.std.movies.media.MediaHandler
   * @return The SoundMediaHandler.
   */
  public SoundMediaHandler getSoundHandler() throws StdQTException {
    // Builds a new wrapper on every call, with this media as owner.
    return new SoundMediaHandler(getNativeMediaHandler(), this);
  }

  /**
   * Gets the SoundDescription for the given index.
   * @param index Index (1...)
   * @exception quicktime.QTException
   * @return  The SoundDescription for the given index.
   */
  public SoundDescription getSoundDescription(int index) throws QTException {
    // Starts from a blank description with format 0. Its contents are then taken from the
    // description at index.
    SoundDescription sD = new SoundDescription(0);
    getNativeSampleDescription(index, sD);
    return sD;
  }
}
