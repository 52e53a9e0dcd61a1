/*
 * Creates new native music media on a track, or wraps existing media, and supplies the
 * music-specific sample description and handler wrappers. getMusicHandler and getMusicDescription
 * each build a new Java wrapper on every call.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public final class MusicMedia extends Media  {
  private static boolean apriori = QTSession.apriori();
  

public MusicMedia(Track theTrack, int timeScale, DataRef dataRef) throws QTException {
  super(theTrack, 1836413801 /* 'musi' */, timeScale, dataRef);
}

public MusicMedia(Track theTrack, int timeScale) throws QTException {
  // Passes a null data reference on to the three-argument constructor.
  this(theTrack, timeScale, null);
}

/**
 * Wraps a native media ID that already exists for the track instead of creating new media.
 */
MusicMedia(int nativeMedia, Track track) throws QTException {
  super(track, nativeMedia);
}

final SampleDescription makeDescription() throws QTException {
  return new MusicDescription();
}

final MediaHandler makeHandler(int handle, Object owner) throws StdQTException{
  return new MusicMediaHandler(handle, owner);
}

public MusicMediaHandler getMusicHandler() throws StdQTException {
  return new MusicMediaHandler(getNativeMediaHandler(), this);
}

public MusicDescription getMusicDescription (int index) throws QTException {
  // The fresh description is filled in place by getNativeSampleDescription for the given index.
  MusicDescription d = new MusicDescription();
  getNativeSampleDescription(index, d);
  return d;
}
}
