/*
 * Tests MovieExporter against the short sound movie that soundMovie builds. It covers export to a
 * handle, a file and a data ref while a progress procedure records each call, and cancelling an
 * export from that procedure. It also covers the type queries, settings and auxiliary data of an
 * exporter found through ComponentIdentifier.find. The byte offsets read from the exported data
 * are those the first test checks: total size at 0, atom type at 4, time scale at 16 and duration
 * at 20.
 */
package quicktime.std.qtcomponents;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.*;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.util.QTHandle;

public class MovieExporterTest {
  /**
   * spit and AIFF are the two arguments of ComponentIdentifier.find, MooV goes straight to the
   * MovieExporter constructor, and soun is compared with the media types the exporter and the
   * exported track report.
   */
  static final int spit = 0x73706974, MooV = 0x4d6f6f56, AIFF = 0x41494646, soun = 0x736f756e;

  /**
   * The session opens once for the whole class, so soundMovie and every test run inside it; close
   * ends it after the last test.
   */
  @BeforeClass public static void open() throws Exception { QTSession.open(); }
  @AfterClass public static void close() { QTSession.close(); }

  /** A movie (time scale 600) with a sound track of 2 seconds. */
  static Movie soundMovie() throws QTException {
    Movie m = new Movie();
    m.setTimeScale(600);
    // The media time scale of 22050 differs from the movie's 600, and the data-ref export later
    // reads it back at offset 44.
    SoundMedia media = new SoundMedia(m.addTrack(0, 0, 1), 22050);
    // Two samples of 22050 units each at media scale 22050 give 2 seconds, which is 1200 units at
    // the movie's scale of 600, the duration the export asserts.
    media.addSample(new QTHandle(4, true), 0, 4, 22050, new SoundDescription(0x74776f73), 2, 0);
    return m;
  }

  // Export to a handle, a file and a data ref writes the movie's data, with progress
  @Test public void exportsMovieWithProgress() throws Exception {
    Movie m = soundMovie();
    MovieExporter x = new MovieExporter(MooV);
    List<Integer> messages = new ArrayList<>();
    List<Float> done = new ArrayList<>();
    // The procedure checks that it receives the movie being exported and records each message and
    // percent; returning 0 lets the export go on.
    x.setProgressProc((mov, message, op, percent) -> { assertSame(m, mov); messages.add(message); done.add(percent); return 0; });
    QTHandle h = x.toHandle(m, null, 0, m.getDuration());
    // A full export reports exactly the three messages 0, 1 and 2, and the second carries a
    // percent of 1.
    assertEquals(Arrays.asList(0, 1, 2), messages);
    assertEquals(1f, done.get(1), 0);
    ByteBuffer b = ByteBuffer.wrap(h.getBytes());
    // The first int equals the handle's whole size, so one top-level atom spans all the exported
    // bytes.
    assertEquals(h.getSize(), b.getInt(0));
    assertEquals(0x6d6f6f76 /* 'moov' */, b.getInt(4));
    // Offsets 16 and 20 hold the movie's scale of 600 and its 2-second duration of 1200; offset 24
    // holds 1 and offset 40 the track's media type.
    assertEquals(600, b.getInt(16));
    assertEquals(1200, b.getInt(20));
    assertEquals(1, b.getInt(24));
    assertEquals(soun, b.getInt(40));

    File f = File.createTempFile("export", ".mov");
    // Exporting the same range, start 0 and duration 1200, to a file must give the handle's bytes
    // exactly.
    x.toFile(new QTFile(f.getPath()), m, null, 0, 1200);
    assertArrayEquals(h.getBytes(), Files.readAllBytes(f.toPath()));
    QTHandle target = new QTHandle();
    x.toDataRef(new DataRef(target), m, null, 600, 1200);   // the segment is cut at the movie's end
    b = ByteBuffer.wrap(target.getBytes());
    assertEquals(600, b.getInt(16));
    // A start of 600 plus a duration of 1200 would end at 1800, past the movie's 1200, so only 600
    // units are exported.
    assertEquals(600, b.getInt(20));
    assertEquals(22050, b.getInt(44));   // the track's media time scale
    assertEquals(600, b.getInt(48));     // the track's part of the segment
  }

  // an error from the progress procedure stops the export
  @Test public void progressCancelsExport() throws Exception {
    MovieExporter x = new MovieExporter(MooV);
    // Returning -128 on message 1, after the start message, aborts the export, and toHandle throws
    // that same code.
    x.setProgressProc((mov, message, op, percent) -> message == 1 ? -128 : 0);
    try { x.toHandle(soundMovie(), null, 0, 600); fail(); } catch (StdQTException e) { assertEquals(-128, e.errorCode()); }
  }

  // an exporter answers for its subtype; settings and auxiliary data are kept; an unknown one is refused
  @Test public void exporterAnswersForItsSubtype() throws Exception {
    // The exporter is built from the identifier that find returns, and each query below gives a
    // fixed value for that subtype.
    MovieExporter x = new MovieExporter(ComponentIdentifier.find(spit, AIFF));
    assertEquals(0x54564f44 /* 'TVOD' */, x.getCreatorType());
    assertEquals(0x61696666 /* 'aiff' */, x.getExportFileNameExtension());
    assertEquals("AIFF", x.getExportShortFileTypeString());
    assertEquals(soun, x.getExportSourceMediaType());
    // validate holds for the movie with a sound track but not for an empty movie.
    assertTrue(x.validate(soundMovie(), null));
    assertFalse(x.validate(new Movie(), null));
    assertFalse(x.doUserDialog(soundMovie(), null, 0, 600));

    // The settings are one 12-byte atom: a size of 12, the type spit and four payload bytes; they
    // must come back unchanged.
    byte[] settings = { 0, 0, 0, 12, 's', 'p', 'i', 't', 1, 2, 3, 4 };
    x.setExportSettingsFromAtomContainer(AtomContainer.fromQTHandle(new QTHandle(settings)));
    assertArrayEquals(settings, x.getExportSettingsFromAtomContainer().getBytes());
    SoundDescription sd = new SoundDescription(0x74776f73);
    // The description set for soun is what getAuxiliaryData copies into aux, and its return value
    // is that media type.
    x.setSampleDescription(sd, soun);
    QTHandle aux = new QTHandle();
    assertEquals(soun, x.getAuxiliaryData(aux));
    assertArrayEquals(sd.getBytes(), aux.getBytes());

    // An unregistered subtype gives null from find, and constructing an exporter with it fails
    // with -2005.
    assertNull(ComponentIdentifier.find(spit, 0x7a7a7a7a));
    try { new MovieExporter(0x7a7a7a7a); fail(); } catch (StdQTException e) { assertEquals(-2005, e.errorCode()); }
  }
}
