/*
 * Checks sample descriptions: a sound description's fields, size, extensions, clone and big-endian
 * layout. It also covers a music description's setSize, a QTVR description's world container, and
 * the copy a MovieImporter keeps. Sizes are checked after each change to show how extensions and
 * attached data grow a description.
 */
package quicktime.std.movies.media;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.*;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.AtomContainer;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.util.EndianOrder;
import quicktime.util.QTHandle;

public class SampleDescriptionTest {
  static final int twos = 0x74776f73, wave = 0x77617665, WAVE = 0x57415645, soun = 0x736f756e;

  @BeforeClass public static void open() throws Exception { QTSession.open(); }
  @AfterClass public static void close() { QTSession.close(); }

  // Fields, size, clone, toString and sound extensions of a sound description
  @Test public void soundDescriptionHoldsFieldsAndExtensions() throws Exception {
    SoundDescription d = new SoundDescription(twos);
    d.setNumChannels(2); d.setSampleSize(16); d.setSampleRate(44100f); d.setDataRefIndex(1);
    // A sound description with no extensions is 36 bytes.
    assertEquals(36, d.getSize());
    d.addExtension(new QTHandle(new byte[] { 1, 2, 3, 4, 5 }), wave);
    // An extension adds an 8-byte header (size and type) plus its 5 data bytes, giving 49.
    assertEquals(36 + 8 + 5, d.getSize());
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, d.getExtension(wave).getBytes());
    // The clone is taken before the removal and still holds the extension afterwards, so the two
    // do not share it.
    SoundDescription c = (SoundDescription) d.clone();
    d.removeExtension(wave);
    assertEquals(36, d.getSize());
    try { d.getExtension(wave); fail(); } catch (StdQTException e) { }
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, c.getExtension(wave).getBytes());
    assertEquals(44100f, c.getSampleRate(), 0); assertEquals(2, c.getNumChannels()); assertEquals(1, c.getDataRefIndex());
    assertTrue(c.toString().contains("twos"));
    d.setVendor(0x6170706c); d.setCompressionID(-2);
    byte[] b = d.getBytes();
    // Flips the native bytes to big-endian in place using the description's field layout. The
    // vendor then reads at 20, the channel count at 24 and the compression ID at 28.
    EndianOrder.flipNativeToBigEndian(b, 0, SoundDescription.getEndianDescriptor());
    ByteBuffer big = ByteBuffer.wrap(b);
    assertEquals(0x6170706c, big.getInt(20)); assertEquals(2, big.getShort(24)); assertEquals(-2, big.getShort(28));
    SampleReference r = new SampleReference(64, 2, 10, 7, 1);
    // Only the sample count and flags are read back.
    assertEquals(7, r.getNumberOfSamples()); assertEquals(1, r.getFlags());
  }

  @Test public void setSizeKeepsFieldsAndRefusesANegativeSize() throws Exception {
    MusicDescription m = new MusicDescription();
    // Growing the size keeps the data format.
    m.setSize(64);
    assertEquals(64, m.getSize()); assertEquals(0x6d757369 /* 'musi' */, m.getDataFormat());
    try { m.setSize(-1); fail(); } catch (StdQTException e) { }
    assertEquals(64, ((MusicDescription) m.clone()).getSize());
  }

  @Test public void qtvrWorldComesBack() throws Exception {
    byte[] world = { 0, 0, 0, 12, 'v', 'r', 'w', 'd', 9, 8, 7, 6 };
    QTVRSampleDescription d = new QTVRSampleDescription();
    d.setVRWorld(AtomContainer.fromQTHandle(new QTHandle(world)));
    // A 16-byte description plus the 12-byte world atom gives 28.
    assertEquals(16 + 12, d.getSize());
    assertArrayEquals(world, d.getVRWorld().getBytes());
  }

  @Test public void movieImporterKeepsItsSampleDescription() throws Exception {
    MovieImporter mi = new MovieImporter(WAVE);
    // Before a description is set, the importer has none to give, so -50.
    try { SampleDescription.fromMovieImporter(mi); fail(); } catch (StdQTException e) { assertEquals(-50, e.errorCode()); }
    SoundDescription d = new SoundDescription(twos);
    mi.setSampleDescription(d, soun);
    d.setDataFormat(wave); // the engine keeps its own copy
    SampleDescription got = SampleDescription.fromMovieImporter(mi);
    // Still the twos format and 36 bytes, so the importer keeps what it was given at the time of
    // the set.
    assertEquals(twos, got.getDataFormat()); assertEquals(36, got.getSize());
  }
}
