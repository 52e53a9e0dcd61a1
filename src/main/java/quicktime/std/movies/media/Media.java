package quicktime.std.movies.media;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;
import quicktime.util.QTHandleRef;

/** The media of a track: its type, time scale, samples and sample descriptions; the track owns it. */
public abstract class Media extends QTObject {
	private static boolean apriori = QTSession.apriori();

	/** The media class of each media type (GenericMedia.addMediaType adds to it). */
	static final Hashtable mediaClasses = new Hashtable();
	static {
		// The key is the four-character code packed big-endian, e.g. 's','o','u','n' gives
		// 1936684398.
		mediaClasses.put(new Integer(1936684398 /* 'soun' */), SoundMedia.class.getName());
		mediaClasses.put(new Integer(1936749172 /* 'sprt' */), SpriteMedia.class.getName());
		mediaClasses.put(new Integer(1718383464 /* 'flsh' */), FlashMedia.class.getName());
		mediaClasses.put(new Integer(1836413801 /* 'musi' */), MusicMedia.class.getName());
		mediaClasses.put(new Integer(1297106247 /* 'MPEG' */), MPEGMedia.class.getName());
		mediaClasses.put(new Integer(1836019574 /* 'moov' */), MovieMedia.class.getName());
		mediaClasses.put(new Integer(1953325924 /* 'tmcd' */), TimeCodeMedia.class.getName());
	}

	/** The existing media that a constructor wraps while fromTrack makes a GenericMedia (under globalsLock). */
	static int existing;

	/** A new media of the given type and time scale in the track (its data in dataRef, or in memory if null). */
	Media(Track track, int type, int timeScale, DataRef dataRef) throws QTException {
		// newMedia answers existing when fromTrack has set it, so this path then wraps that media
		// instead of creating one.
		this(track, newMedia(track, type, timeScale, dataRef));
	}

	/** Wraps the track's existing media. */
	Media(Track track, int media) throws QTException {
		super(media, track);
	}

	private static int newMedia(Track track, int type, int timeScale, DataRef dataRef) throws StdQTException {
		int m;
		synchronized (QTNative.globalsLock) {
			// Only code on the thread holding globalsLock inside fromTrack sees a nonzero value;
			// other threads wait for the lock.
			if (existing != 0) return existing;
			// A null dataRef passes id 0 and type 0, keeping the data in memory.
			m = NewTrackMedia(QTObject.ID(track), type, timeScale, QTObject.ID(dataRef), dataRef == null ? 0 : dataRef.getType());
			StdQTException.checkError(GetMoviesError());
		}
		return m;
	}

	/** The track's media, as an object of the class registered for its type (BaseMedia if none). */
	public static Media fromTrack(Track track) throws QTException {
		int[] type = { 0 };
		int m;
		synchronized (QTNative.globalsLock) {
			m = GetTrackMedia(QTObject.ID(track));
			StdQTException.checkError(GetMoviesError());
			// Reads the media type code the class lookup is keyed by.
			StdQTException.checkError(GetMediaHandlerDescription(m, type));
			String name = (String) mediaClasses.get(new Integer(type[0]));
			// Types with no registered class become BaseMedia.
			if (name == null) return new BaseMedia(m, track);
			try {
				Class c = Class.forName(name);
				if (GenericMedia.class.isAssignableFrom(c)) {
					// Reset in finally, so a throwing constructor does not leave existing set for
					// the next new media.
					existing = m;
					try {
						// When the constructor goes through the creating path, newMedia answers
						// existing before the 0 time scale is used.
						return (Media) c.getConstructor(new Class[] { Track.class, int.class }).newInstance(new Object[] { track, new Integer(0) });
					} finally {
						existing = 0;
					}
				}
				// The built-in classes are wrapped through their declared (int, Track)
				// constructor.
				Constructor k = c.getDeclaredConstructor(new Class[] { int.class, Track.class });
				return (Media) k.newInstance(new Object[] { new Integer(m), track });
			} catch (Exception e) {
				// Every failure, including an exception thrown inside the constructor, becomes a
				// QTException holding only its text.
				throw new QTException(e.toString());
			}
		}
	}

	/**
	 * Each subclass answers an empty description of its own type, to be filled natively.
	 */
	abstract SampleDescription makeDescription() throws QTException;

	abstract MediaHandler makeHandler(int mediaHandler, Object creator) throws StdQTException;

	int getNativeMediaHandler() throws StdQTException {
		int mh = GetMediaHandler(_ID());
		StdQTException.checkError(GetMoviesError());
		return mh;
	}

	void getNativeSampleDescription(int index, SampleDescription sd) throws QTException {
		// The call answers nothing, so the error comes from GetMoviesError.
		GetMediaSampleDescription(_ID(), index, QTObject.ID(sd));
		StdQTException.checkError(GetMoviesError());
	}

	/** The media's handler, of the kind for its type. */
	public MediaHandler getHandler() throws StdQTException {
		// The handler is owned by this media.
		return makeHandler(getNativeMediaHandler(), this);
	}

	/** The sample description of the given index (1...). */
	public SampleDescription getSampleDescription(int index) throws QTException {
		SampleDescription sd = makeDescription();
		getNativeSampleDescription(index, sd);
		return sd;
	}

	public int getTimeScale() throws StdQTException {
		int ts = GetMediaTimeScale(_ID());
		StdQTException.checkError(GetMoviesError());
		return ts;
	}

	public int getDuration() throws StdQTException {
		int d = GetMediaDuration(_ID());
		StdQTException.checkError(GetMoviesError());
		return d;
	}

	/**
	 * Adds samples of the data (dataSize bytes of the handle from dataOffset) to the end of the
	 * media, described by sampleDesc; answers the media time they start at.
	 */
	public int addSample(QTHandleRef data, int dataOffset, int dataSize, int durationPerSample, SampleDescription sampleDesc, int numberOfSamples, int sampleFlags) throws StdQTException {
		int[] time = { 0 };
		synchronized (QTNative.globalsLock) {
			// sampleFlags is cut to a short; the start time comes back through the one-element
			// array.
			StdQTException.checkError(AddMediaSample(_ID(), QTObject.ID(data), dataOffset, dataSize, durationPerSample, QTObject.ID(sampleDesc), numberOfSamples, (short) sampleFlags, time));
		}
		return time[0];
	}

	private static native int NewTrackMedia(int track, int mediaType, int timeScale, int dataRef, int dataRefType);
	private static native short GetMoviesError();
	private static native int GetTrackMedia(int track);
	private static native short GetMediaHandlerDescription(int media, int[] mediaType);
	private static native int GetMediaHandler(int media);
	private static native void GetMediaSampleDescription(int media, int index, int descH);
	private static native int GetMediaTimeScale(int media);
	private static native int GetMediaDuration(int media);
	private static native short AddMediaSample(int media, int dataIn, int inOffset, int size, int durationPerSample, int sampleDescription, int numberOfSamples, short sampleFlags, int[] sampleTime);
}
