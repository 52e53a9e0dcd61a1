/*
 * Checks that media made in tracks keep their type, time scale, samples and descriptions. It also
 * checks that Media.fromTrack rebuilds the matching media class, that a movie's duration follows
 * its media in the movie's own scale, and that a second media in one track is refused.
 */
package quicktime.std.movies.media;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;

public class MediaTest {
	private Movie movie;

	@Before public void open() throws Exception { QTSession.open(); movie = new Movie(); }
	@After public void close() { QTSession.close(); }

	/** Media made in tracks with their type and time scale hand out their handler and descriptions. */
	@Test public void mediaInTracks() throws Exception {
		Track t = movie.addTrack(0, 0, 1);
		SoundMedia sound = new SoundMedia(t, 22050);
		SoundDescription sd = new SoundDescription(1953984371 /* 'twos' */);
		sd.setNumberOfChannels(2);
		// The first sample starts at time 0; four samples of 100 units make the 400-unit duration
		// checked below.
		assertEquals(0, sound.addSample(new QTHandle(new byte[400]), 0, 400, 100, sd, 4, 0));
		// Description indexes start at 1; index 2 with one description is refused in the durations
		// test.
		assertEquals(2, sound.getSoundDescription(1).getNumberOfChannels());
		assertEquals(1953984371, sound.getSampleDescription(1).getDataFormat());
		assertTrue(sound.getHandler() instanceof SoundMediaHandler);
		// Rebuilt from the track alone, the media comes back as SoundMedia.
		Media again = Media.fromTrack(t);
		assertTrue(again instanceof SoundMedia);
		assertEquals(22050, again.getTimeScale());
		assertEquals(400, again.getDuration());
		assertTrue(new FlashMedia(movie.addTrack(10, 10, 0), 600).getHandler() instanceof FlashMediaHandler);
		assertTrue(new MPEGMedia(movie.addTrack(10, 10, 0), 600).getHandler() instanceof MPEGMediaHandler);
		assertTrue(new SpriteMedia(movie.addTrack(10, 10, 0), 600).getSpriteHandler() instanceof SpriteMediaHandler);
		assertTrue(new MusicMedia(movie.addTrack(0, 0, 1), 600).getMusicHandler() instanceof MusicMediaHandler);

		Track vr = movie.addTrack(10, 10, 0);
		new QTVRMedia(vr, 600);
		// Before registration a VR media is only seen as BaseMedia; after registerQTVRMedia,
		// fromTrack gives QTVRMedia.
		assertTrue(Media.fromTrack(vr) instanceof BaseMedia);
		QTVRMedia.registerQTVRMedia();
		Media m = Media.fromTrack(vr);
		assertTrue(m instanceof QTVRMedia);
		assertTrue(m.getHandler() instanceof QTVRMediaHandler);
	}

	/** The movie's duration follows its media, in the movie's time scale; a track holds one media. */
	@Test public void durationsAndOneMediaPerTrack() throws Exception {
		Track t = movie.addTrack(0, 0, 1);
		BaseMedia media = new BaseMedia(t, 1000);
		media.addSample(new QTHandle(new byte[8]), 0, 8, 250, new SampleDescription(1735291491), 3, 0);
		assertEquals(450, movie.getDuration()); // 750 / 1000 s at 600
		movie.setTimeScale(100);
		// 750/1000 s at scale 100 is 75.
		assertEquals(75, movie.getDuration());
		// The track already holds a media.
		try { new BaseMedia(t, 600); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
		try { media.getSampleDescription(2); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
	}
}
