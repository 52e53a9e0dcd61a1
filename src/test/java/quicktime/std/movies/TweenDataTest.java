/*
 * Checks the bytes TweenData builds for each tween type: the start value's bytes followed by the
 * end value's bytes, in native byte order. It also checks that an unknown type number is refused
 * with a QTException. The expected bytes are built with native-order ByteBuffers and compared with
 * getBytes.
 */
package quicktime.std.movies;

import static org.junit.Assert.*;

import java.nio.*;

import org.junit.*;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDColor;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.std.image.Matrix;

public class TweenDataTest {
  @BeforeClass public static void open() throws Exception { QTSession.open(); }
  @AfterClass public static void close() { QTSession.close(); }

  /**
   * Numbers in tween data are native-order, so they are read back the same way.
   */
  static ByteBuffer buf(TweenData t) { return ByteBuffer.wrap(t.getBytes()).order(ByteOrder.nativeOrder()); }
  static ByteBuffer nb(int n) { return ByteBuffer.allocate(n).order(ByteOrder.nativeOrder()); }

  // Each tween type holds its start and end values at their offsets
  @Test public void tweenHoldsStartAndEndAtTheirOffsets() throws Exception {
    QDRect a = new QDRect(1, 2, 3, 4), b = new QDRect(5, 6, 7, 8);
    TweenData r = new TweenData(a, b);
    // A rect pair is type 5, and each rect takes 8 bytes, so the tween is 16 bytes.
    assertEquals(5, r.getType());
    byte[] rb = r.getBytes();
    assertEquals(16, rb.length);
    for (int i = 0; i < 8; i++) { assertEquals(a.getBytes()[i], rb[i]); assertEquals(b.getBytes()[i], rb[8 + i]); }

    TweenData f = new TweenData(3, 1.5f, -2f); // fixed point
    // Fixed point scales by 65536: 1.5 becomes 0x18000 and -2 becomes -0x20000.
    assertEquals(0x18000, buf(f).getInt(0)); assertEquals(-0x20000, buf(f).getInt(4));

    TweenData g = new TweenData(new QDColor(1f, 0f, 0f), new QDColor(0f, 0f, 1f), 36);
    // Each value is the extra int 36 followed by a 6-byte color, 10 bytes each, so 20 in total.
    // Red's first component is at 4, and blue's last component is at 10 + 4 + 4 = 18.
    assertEquals(20, g.getBytes().length);
    assertEquals(36, buf(g).getInt(0)); assertEquals((short) 0xFFFF, buf(g).getShort(4));
    assertEquals(36, buf(g).getInt(10)); assertEquals((short) 0xFFFF, buf(g).getShort(18));

    TweenData d = new TweenData(0.25, 8.5);
    assertEquals(0.25, buf(d).getDouble(0), 0); assertEquals(8.5, buf(d).getDouble(8), 0);

    QDPoint p = new QDPoint(1, 2), q = new QDPoint(3, 4);
    Matrix m = new Matrix(), n = new Matrix();
    n.setTx(5f);
    QDColor red = new QDColor(1f, 0f, 0f), blue = new QDColor(0f, 0f, 1f);
    Object[][] cases = { // tween, its bytes: start then end
      { new TweenData(p, q), nb(8).putInt(p.getPoint()).putInt(q.getPoint()) },
      { new TweenData((short) 5, (short) -6), nb(4).putShort((short) 5).putShort((short) -6) },
      { new TweenData(7, -9), nb(8).putInt(7).putInt(-9) },
      { new TweenData(10, 1.5f, -2f), nb(8).putFloat(1.5f).putFloat(-2f) },
      { new TweenData(m, n), nb(72).put(m.getBytes()).put(n.getBytes()) },
      { new TweenData(red, blue), nb(12).put(red.getBytes()).put(blue.getBytes()) },
      { new TweenData(1f, -0.5f, 0.25f, 0.5f), nb(16).putFloat(1f).putFloat(-0.5f).putFloat(0.25f).putFloat(0.5f) } };
    for (Object[] c : cases) assertArrayEquals(((ByteBuffer) c[1]).array(), ((TweenData) c[0]).getBytes());
  }

  @Test public void unknownTweenTypeIsRefused() {
    // Type 6 has no layout, so the constructor throws.
    try { new TweenData(6, 1f, 2f); fail(); } catch (QTException e) { }
  }
}
