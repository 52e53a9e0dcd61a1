/*
 * Generic media of the type code given in its constructors, with factories for QTVR sample
 * descriptions and handlers. registerQTVRMedia maps that type code to this class for GenericMedia.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public final class QTVRMedia extends GenericMedia {
  private static boolean apriori = QTSession.apriori();

public QTVRMedia(Track theTrack, int timeScale, DataRef dataRef) throws QTException {
  super(theTrack, timeScale, dataRef, 1903457906 /* 'qtvr' */);
}

public QTVRMedia(Track theTrack, int timeScale) throws QTException {
  super(theTrack, timeScale, 1903457906 /* 'qtvr' */);
}

public static void registerQTVRMedia() {
  // The class is registered by its fully qualified name as a string, so renaming or moving the
  // class means changing this string too.
  GenericMedia.addMediaType(1903457906 /* 'qtvr' */,
			    "quicktime.std.movies.media.QTVRMedia");
}
	
protected SampleDescription makeDescription() throws QTException {
  return new QTVRSampleDescription();
}

protected MediaHandler makeHandler(int id, Object o) throws StdQTException{
  return new QTVRMediaHandler(id, o);
}
}
