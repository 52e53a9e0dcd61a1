/*
 * Media of type 'moov' whose handler is a MovieMediaHandler. The public constructors create new
 * track media, with data in memory when no DataRef is given. The package constructor wraps
 * existing media.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

/** A movie media: its samples are child movies; its handler is a MovieMediaHandler. */
public final class MovieMedia extends Media {
	private static boolean apriori = QTSession.apriori();

	public MovieMedia(Track track, int timeScale, DataRef dataRef) throws QTException {
		super(track, 1836019574 /* 'moov' */, timeScale, dataRef);
	}

	public MovieMedia(Track track, int timeScale) throws QTException {
		this(track, timeScale, null);
	}

	/**
	 * Wraps existing media; Media.fromTrack finds this (int, Track) constructor by reflection.
	 */
	MovieMedia(int media, Track track) throws QTException {
		super(track, media);
	}

	SampleDescription makeDescription() throws QTException {
		return new SampleDescription(1836019574 /* 'moov' */);
	}

	MediaHandler makeHandler(int mediaHandler, Object creator) throws StdQTException {
		return new MovieMediaHandler(mediaHandler, creator);
	}
}
