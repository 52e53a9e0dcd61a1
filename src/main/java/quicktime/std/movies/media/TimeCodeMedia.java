/*
 * Media of type 'tmcd' whose handler comes from TimeCoder. The public constructors create new
 * track media, with data in memory when no DataRef is given. The package constructor wraps
 * existing media for Media.fromTrack.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;
import quicktime.std.qtcomponents.TimeCoder;

/** A time code media; its handler is a TimeCoder. */
public final class TimeCodeMedia extends Media {
	private static boolean apriori = QTSession.apriori();

	public TimeCodeMedia(Track track, int timeScale, DataRef dataRef) throws QTException {
		super(track, 1953325924 /* 'tmcd' */, timeScale, dataRef);
	}

	public TimeCodeMedia(Track track, int timeScale) throws QTException {
		this(track, timeScale, null);
	}

	TimeCodeMedia(int media, Track track) throws QTException {
		super(track, media);
	}

	SampleDescription makeDescription() throws QTException {
		return new SampleDescription(1953325924 /* 'tmcd' */);
	}

	MediaHandler makeHandler(int mediaHandler, Object creator) throws StdQTException {
		// Ignores the native handler id and creator, asking TimeCoder.fromMedia for this media's
		// handler instead.
		return TimeCoder.fromMedia(this);
	}
}
