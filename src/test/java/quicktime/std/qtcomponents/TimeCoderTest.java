/*
 * Tests the TimeCoder that handles a time code media of time scale 2997. It covers conversion
 * between frame numbers and time codes under the drop-frame, 24-hour, negative and counter flags,
 * and reading the time code of a stored sample. It also covers keeping flags, display options and
 * source references. A fresh media and coder are made before each test, inside the session opened
 * once for the class.
 */
package quicktime.std.qtcomponents;

import static org.junit.Assert.*;

import org.junit.*;

import quicktime.QTSession;
import quicktime.qd.QDColor;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.TimeCodeMedia;
import quicktime.util.QTHandle;

public class TimeCoderTest {
  /**
   * Bits combined into a TimeCodeDef's flags; def(0) sets none of them, which gives plain non-drop
   * time code.
   */
  static final int DROP = 1, H24 = 2, NEG = 4, COUNTER = 8;
  TimeCodeMedia media;
  TimeCoder tc;

  @BeforeClass public static void open() throws Exception { QTSession.open(); }
  @AfterClass public static void close() { QTSession.close(); }

  @Before public void coder() throws Exception {
    media = new TimeCodeMedia(new Movie().addTrack(0, 0, 0), 2997);
    // The coder is the media's own handler, so getAtTime and getCurrent see the samples added to
    // that media.
    tc = (TimeCoder) media.getHandler();
  }

  /**
   * All definitions use scale 2997, frame duration 100 and 30 frames per second, that is 2997 /
   * 100 = 29.97 frames a second.
   */
  static TimeCodeDef def(int flags) { return new TimeCodeDef(flags, 2997, 100, 30); }

  // Frame numbers to drop-frame time codes and back, strings, and the time code of a sample
  @Test public void convertsFramesAndTimeCodes() throws Exception {
    // Drop-frame code skips frame numbers 00 and 01 at each minute not divisible by ten, so frame
    // 1799 is 59;29 and frame 1800 is 01:00;02.
    String[] codes = { "00:00:59;29", "00:01:00;02" };   // either side of a minute boundary
    for (int f = 1799; f <= 1800; f++) {
      TimeCodeTime t = tc.toTimeCode(f, def(DROP));
      assertEquals(codes[f - 1799], tc.timeCodeToString(def(DROP), t));
      assertEquals(f, tc.toFrameNumber(t, def(DROP)));
    }
    // Nine of the first ten minutes each drop 2 numbers, so minute 10 starts at 10 × 1800 − 18 =
    // 17982 frames.
    assertEquals("00:10:00;00", tc.timeCodeToString(def(DROP), 17982));
    // Without DROP, 1800 frames at 30 a second is exactly one minute.
    assertEquals("00:01:00:00", tc.timeCodeToString(def(0), 1800));

    TimeCodeDescription desc = new TimeCodeDescription();
    desc.setTimeCodeDef(def(DROP));
    // The 4 sample bytes hold the start frame 0x0708 = 1800, and a duration of 29970 at scale 2997
    // is 10 seconds.
    media.addSample(new QTHandle(new byte[] { 0, 0, 7, 8 }), 0, 4, 29970, desc, 1, 0);   // from frame 1800, 10 s
    // Time 5994 divided by the frame duration of 100 is 59 whole frames past 1800, and the seconds
    // field of that code reads 2.
    TimeCodeInfo at = tc.getAtTime(5994);
    assertEquals(1800 + 59, at.frameNumber);
    assertEquals(2, at.time.getSeconds());
    assertEquals(30, at.definition.getNumFrames());
    assertEquals(1800, tc.getCurrent().frameNumber);
  }

  // dropped numbers and unasked negative times are refused; 24-hour wrap; counters
  @Test public void flagsRuleConversions() throws Exception {
    // Under DROP, frame 01 of minute 1 is a skipped number, so converting it fails with -50;
    // negative frames fail the same way without NEG.
    try { tc.toFrameNumber(new TimeCodeTime(0, 1, 0, 1, false), def(DROP)); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
    try { tc.toTimeCode(-30, def(0)); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
    // With NEG, −30 frames prints as minus one second and converts back to −30.
    assertEquals("-00:00:01:00", tc.timeCodeToString(def(NEG), -30));
    assertEquals(-30, tc.toFrameNumber(new TimeCodeTime(0, 0, 1, 0, true), def(NEG)));
    // H24 wraps at 24 hours, so 25 hours of frames prints as one hour.
    assertEquals("01:00:00:00", tc.timeCodeToString(def(H24), 25 * 3600 * 30));
    assertEquals("1234", tc.timeCodeToString(def(COUNTER), 1234));
  }

  // flags, display options and source references are kept
  @Test public void keepsFlagsOptionsAndSources() throws Exception {
    // setFlags changes only the bits in its mask: 5 under mask 1 sets bit 1, then 2 under mask 2
    // sets bit 2, giving 3.
    tc.setFlags(5, 1);
    tc.setFlags(2, 2);
    assertEquals(3, tc.getFlags());
    tc.setDisplayOptions(new TCTextOptions(3, 1, 24, new QDColor(1, 0, 0), new QDColor(0, 0, 1)));
    assertEquals(24, tc.getDisplayOptions().getTxSize());
    assertEquals(1f, tc.getDisplayOptions().getForeColor().getRed(), 0);
    TimeCodeDescription desc = new TimeCodeDescription();
    tc.setSourceRef(desc, new QTHandle(new byte[] { 't', 'a', 'p', 'e' }));
    assertArrayEquals(new byte[] { 't', 'a', 'p', 'e' }, tc.getSourceRef(desc).getBytes());
    // Passing the user-data form of the source ref back in leaves the stored bytes as they were.
    tc.setUserDataSourceRef(desc, tc.getUserDataSourceRef(desc));
    assertArrayEquals(new byte[] { 't', 'a', 'p', 'e' }, tc.getSourceRef(desc).getBytes());
  }
}
