/*
 * Checks that QTByteObject structures survive Java serialisation. Those that write themselves
 * appear big-endian in the stream and read back their field values. A structure without its own
 * writing keeps its native bytes, and clones hold their own copies of the bytes.
 */
package quicktime.qd3d.camera;

import static org.junit.Assert.*;

import java.io.*;

import org.junit.*;

import quicktime.QTSession;
import quicktime.qd.QDColor;
import quicktime.qd.QDPoint;
import quicktime.qd.text.ScrpSTElement;
import quicktime.qd3d.math.Point3D;
import quicktime.qd3d.math.Vector3D;
import quicktime.std.movies.media.LevelMeterInfo;

public class ByteStructuresTest {
  @BeforeClass public static void open() throws Exception { QTSession.open(); }
  @AfterClass public static void close() { QTSession.close(); }

  /**
   * Scans for the needle at each start. Each needle int is cast to byte, so 0xFF matches the byte
   * -1.
   */
  static boolean contains(byte[] hay, int... needle) {
    // The labelled continue moves on to the next start at the first mismatch.
    outer: for (int i = 0; i + needle.length <= hay.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != (byte) needle[j]) continue outer;
      return true;
    }
    return false;
  }

  // Structures serialise big-endian and read back the same field values; clone copies
  @Test public void structuresSerialiseBigEndianAndReadBack() throws Exception {
    ScrpSTElement e = new ScrpSTElement();
    e.setStartChar(0x01020304); e.setHeight(12); e.setAscent(9); e.setFont(3); e.setFace(5);
    e.setScriptSize(14); e.setColor(new QDColor(1f, 0f, 0f));
    CameraPlacement p = new CameraPlacement(new Point3D(1f, 2f, 3f), new Point3D(4f, 5f, 6f), new Vector3D(0f, 1f, 0f));
    CameraData cam = new CameraData(p, new CameraRange(0.5f, 100f), new CameraViewPort(new QDPoint(-1, 1), 2f, 3f));
    ViewAngleAspectCameraData v = new ViewAngleAspectCameraData(cam, 0.75f, 1.5f);
    LevelMeterInfo m = new LevelMeterInfo(); // no serialisation of its own
    // The structure keeps its bytes in this machine's order, so they are written in native order:
    // channel count 2, then the bytes 200 and 64.
    java.nio.ByteBuffer.wrap(m.getBytes()).order(java.nio.ByteOrder.nativeOrder()).putShort((short) 2).put((byte) 200).put((byte) 64);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A clone of v goes into the stream next to v, to show that it writes the same data.
    new ObjectOutputStream(out).writeObject(new Object[] { e, p, v, v.clone(), m });
    byte[] s = out.toByteArray();
    // The setters' values in turn: start char 01 02 03 04, then height, ascent and font as
    // two-byte big-endian values, face as one byte followed by a zero byte, script size, then red
    // as FF FF with zero green and blue.
    assertTrue(contains(s, 1, 2, 3, 4, 0, 12, 0, 9, 0, 3, 5, 0, 0, 14, 0xFF, 0xFF, 0, 0, 0, 0));
    // The camera location as big-endian IEEE 754 floats.
    assertTrue(contains(s, 0x3F, 0x80, 0, 0, 0x40, 0, 0, 0, 0x40, 0x40, 0, 0)); // 1f 2f 3f
    assertTrue(contains(s, 0x3F, 0x40, 0, 0, 0x3F, 0xC0, 0, 0)); // fov 0.75f, aspect 1.5f
    assertEquals(1f, p.getCameraLocation().getX(), 0); // writing left it as it was
    CameraRange r = new CameraRange(0.5f, 100f), rc = (CameraRange) r.clone();
    r.setHither(2f);
    assertEquals(2f, r.getHither(), 0); assertEquals(0.5f, rc.getHither(), 0); // the clone holds its own copy

    Object[] in = (Object[]) new ObjectInputStream(new ByteArrayInputStream(s)).readObject();
    ScrpSTElement e2 = (ScrpSTElement) in[0];
    assertEquals(0x01020304, e2.getStartChar());
    assertEquals(12, e2.getHeight()); assertEquals(9, e2.getAscent()); assertEquals(3, e2.getFont());
    assertEquals(5, e2.getFace()); assertEquals(14, e2.getScriptSize());
    assertEquals(1f, e2.getColor().getRed(), 0); assertEquals(0f, e2.getColor().getBlue(), 0);
    assertEquals(5f, ((CameraPlacement) in[1]).getPointOfInterest().getY(), 0);
    assertEquals(1f, ((CameraPlacement) in[1]).getUpVector().getY(), 0);
    // Indexes 2 and 3 are v and its clone, read back alike.
    for (int i = 2; i < 4; i++) {
      ViewAngleAspectCameraData v2 = (ViewAngleAspectCameraData) in[i];
      assertEquals(0.75f, v2.getFov(), 0); assertEquals(1.5f, v2.setAspectRatio(), 0);
      assertEquals(6f, v2.getPlacement().getPointOfInterest().getZ(), 0);
      assertEquals(100f, v2.getRange().getYon(), 0); assertEquals(0.5f, v2.getRange().getHither(), 0);
      assertEquals(-1f, v2.getViewPort().getOrigin().getXF(), 0);
      assertEquals(3f, v2.getViewPort().getHeight(), 0);
    }
    LevelMeterInfo m2 = (LevelMeterInfo) in[4];
    assertEquals(2, m2.getNumChannels());
    // Byte 200 is stored as the signed value -56, so reading back 200 shows that the getter reads
    // it unsigned.
    assertEquals(200, m2.getLeftMeterLevel()); // meter levels are unsigned
    assertEquals(64, m2.getRightMeterLevel());
  }
}
