/*
 * Tests the image compression dialog without showing it. It builds default settings from a PixMap
 * or a picture file, then compresses an image, a picture, a sequence and a picture file. The
 * expected sizes follow the quality: a key frame is the source's bytes × (quality + 256) / 1280,
 * and a non-key frame uses / 2560. It also checks that settings read back as set and that requests
 * with no compressor are cancelled with -128.
 */
package quicktime.std.qtcomponents;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.*;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenFile;
import quicktime.io.QTFile;
import quicktime.qd.ColorTable;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.QTImage;
import quicktime.util.QTHandleRef;
import quicktime.util.RawEncodedImage;

public class ImageCompressionDialogTest {
  /**
   * RAW is the codec type used for compression, and NORMAL the quality fed into the size formula.
   */
  static final int RAW = 0x72617720, NORMAL = 0x200;

  @BeforeClass public static void open() throws Exception { QTSession.open(); }
  @AfterClass public static void close() { QTSession.close(); }

  static byte[] pict(int w, int h) {
    ByteBuffer b = ByteBuffer.allocate(10 + 16).order(ByteOrder.nativeOrder());
    // A minimal picture: size 26, then a frame of top 0, left 0, bottom h, right w, followed by 16
    // zero bytes. The 10-byte header is counted in the sizes below.
    return b.putShort((short) 26).putShort((short) 0).putShort((short) 0).putShort((short) h).putShort((short) w).array();
  }

  // Default settings from a PixMap, then an image, a picture and a sequence compressed with them
  @Test public void compressesImagePictureAndSequence() throws Exception {
    ImageCompressionDialog d = new ImageCompressionDialog();
    QDGraphics gw = d.newGWorld(new QDRect(0, 0, 40, 30), 0);
    d.defaultPixMapSettings(gw.getPixMap(), false);
    // A depth of 0 for the GWorld gives 32-bit pixels.
    assertEquals(32, d.getInfoSpatialSettings().getDepth());
    d.setInfoSpatialSettings(new SpatialSettings(RAW, 0, 32, NORMAL));
    d.requestImageSettings();
    RawEncodedImage px = RawEncodedImage.fromPixMap(gw.getPixMap());
    px.setInt(0, 0x11223344);
    px.setInt(px.getRowBytes() * 10 + 8, 0x55667788);
    QTImage img = d.compressImage(gw, null);
    // Example: 40 × 4 × 30 = 4800 bytes, and 4800 × 768 / 1280 = 2880.
    int size = 40 * 4 * 30 * (NORMAL + 256) / 1280;   // bytes of the source, scaled by the quality
    assertArrayEquals(Arrays.copyOf(px.getBytes(), size), img.getData().getBytes());   // 'raw': the source's pixels
    assertEquals(size, img.getDescription().getDataSize());
    assertEquals(40, img.getDescription().getWidth());
    assertEquals(RAW, img.getDescription().getCType());
    // 20 × 4 × 10 = 800, and 800 × 768 / 1280 = 480; with the 10-byte header that is 490.
    assertEquals(10 + 20 * 4 * 10 * 768 / 1280, d.compressPicture(new Pict(pict(20, 10))).getSize());

    // Key frames come at frames 0 and 2, and frame 1 is not a sync frame.
    d.setInfoTemporalSettings(new TemporalSettings(NORMAL, 15f, 2));   // a key frame every 2 frames
    d.requestSequenceSettings();
    SCSequence seq = d.compressSequenceBegin(gw, null);
    for (int i = 0; i < 3; i++) {
      // Each call compresses the next frame of the sequence.
      SCInfo f = QTHandleRef.fromSCSequence(seq, gw, null);
      assertEquals(i % 2, f.getNotSyncFlag());
      // A key frame is 2880 bytes; a non-key frame is 2880 × 768 / 2560 = 864.
      assertEquals(i % 2 == 0 ? size : size * 768 / 2560, f.getDataSize());
      assertEquals(f.getDataSize(), f.getData().getSize());
    }
  }

  // A picture file: settings from it, and compressed into another file
  @Test public void compressesPictureFile() throws Exception {
    File src = File.createTempFile("src", ".pct"), dst = File.createTempFile("dst", ".pct");
    // The picture follows a 512-byte file header.
    Files.write(src.toPath(), ByteBuffer.allocate(512 + 26).put(512, pict(8, 4)).array());
    ImageCompressionDialog d = new ImageCompressionDialog();
    OpenFile in = OpenFile.asRead(new QTFile(src.getPath())), out = OpenFile.asWrite(new QTFile(dst.getPath()));
    d.defaultPictFileSettings(in, false);
    d.setTestImagePictFile(in, null, 0);
    d.compressPictureFile(in, out);
    in.close(); out.close();
    // 8 × 4 × 4 = 128 and 128 × 768 / 1280 = 76, so the output is 512 + 10 + 76 = 598 bytes.
    assertEquals(512 + 10 + 8 * 4 * 4 * 768 / 1280, dst.length());
  }

  // the settings set are those read; a data rate caps frames; a dialog with no compressor is cancelled (-128)
  @Test public void settingsReadBackAndCancel() throws Exception {
    ImageCompressionDialog d = new ImageCompressionDialog();
    d.setInfoTemporalSettings(new TemporalSettings(0x100, 29.97f, 10));
    d.setInfoDataRateSettings(new DataRateSettings(10000, 50, 1, 2));
    d.setInfoColorTable(ColorTable.fromID(36));
    d.setCompressFlags(3);
    d.setCodecFlagsType(5);
    assertEquals(29.97f, d.getInfoTemporalSettings().getFrameRate(), 0.001);
    assertEquals(10, d.getInfoTemporalSettings().getKeyFrameRate());
    assertEquals(50, d.getInfoDataRateSettings().getFrameDuration());
    assertArrayEquals(ColorTable.fromID(36).getBytes(), d.getInfoColorTable().getBytes());
    assertEquals(3, d.getCompressFlags());
    byte[] state = QTHandleRef.fromCompressionDialogState(d).getBytes();
    d.setCompressFlags(4);
    // The saved dialog state changes when the flags change.
    assertFalse(java.util.Arrays.equals(state, QTHandleRef.fromCompressionDialogState(d).getBytes()));
    assertEquals(5, d.getCodecFlagsType());
    assertEquals(0x6170706c /* 'appl' */, d.getCodecManufacturerType());
    QDGraphics gw = d.newGWorld(new QDRect(0, 0, 100, 100), 0);
    // With no image settings, a 100x100 first frame is 500 bytes, which matches 10000 × 50 / 1000
    // from the data rate and frame duration.
    assertEquals(500, QTHandleRef.fromSCSequence(d.compressSequenceBegin(gw, null), gw, null).getDataSize());

    // A codec type of 0 leaves no compressor, so both requests are cancelled.
    d.setInfoSpatialSettings(new SpatialSettings(0, 0, 0, NORMAL));
    try { d.requestSequenceSettings(); fail(); } catch (StdQTException e) { assertEquals(-128, e.errorCode()); }
    try { d.requestImageSettings(); fail(); } catch (StdQTException e) { assertEquals(-128, e.errorCode()); }
  }
}
