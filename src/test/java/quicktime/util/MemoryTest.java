/*
 * Tests the memory blocks QTHandle, QTPointer, StringHandle and RawEncodedImage. It covers typed
 * copies to and from Java arrays, C and Pascal strings and their bounds, views and copies of part
 * of a block, and clones. Failures come two ways: string and offset checks throw UtilException
 * with -50, while array copies and RawEncodedImage access throw ArrayIndexOutOfBoundsException.
 * The last test wraps a GWorld's pixels and a sprite's image data, and each test opens and closes
 * its own session.
 */
package quicktime.util;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.anim.Sprite;
import quicktime.std.anim.SpriteWorld;
import quicktime.std.image.QTImage;
import quicktime.std.qtcomponents.ImageCompressionDialog;

public class MemoryTest {
	@Before
	public void open() throws Exception {
		QTSession.open();
	}

	@After
	public void close() {
		QTSession.close();
	}

	@Test
	public void handleHoldsTypedDataStringsAndViews() throws Exception {
		QTHandle h = new QTHandle(64, true);
		// Copies take a byte offset, the array, the first element and a count: the three ints fill
		// bytes 0-11, the double fills 12-19, and only the second short, −2, lands at 20-21.
		h.copyFromArray(0, new int[] { 7, -9, 1 << 30 }, 0, 3);
		h.copyFromArray(12, new double[] { 2.5 }, 0, 1);
		h.copyFromArray(20, new short[] { 300, -2 }, 1, 1);
		h.lock();
		assertTrue(h.isLocked());
		int[] ints = new int[3];
		// Reading two ints from byte 4 into elements 1 and 2 leaves element 0 at 0.
		h.copyToArray(4, ints, 1, 2);
		assertArrayEquals(new int[] { 0, -9, 1 << 30 }, ints);
		assertEquals(2.5, h.getDoubleAt(12), 0);
		assertEquals(-2, h.getShortAt(20));
		h.unlock();
		assertFalse(h.isLocked());
		assertTrue(h.inMemory());

		h.setCStringAt(24, 40, "QuickTime");
		assertEquals("QuickTime", h.getCStringAt(24));
		// The text is cut to the room of 10 and the length byte at 40 holds 10, so "Pascal string"
		// comes back as "Pascal str".
		h.setPStringAt(40, 10, "Pascal string");
		assertEquals("Pascal str", h.getPStringAt(40));
		assertEquals(10, h.getByteAt(40));

		// The view shares the handle's bytes, so a write through it changes the handle.
		QTPointerRef view = h.toQTPointer(24, 9);
		assertEquals(9, view.getSize());
		assertEquals("QuickTime", new String(view.getBytes()));
		view.setByteAt(0, (byte) 'q');
		assertEquals("quickTime", h.getCStringAt(24));

		// makeAndCopyHandle copies the 9 bytes into a new handle, so later writes to h reach copy
		// only through copyFromHandle, which here copies 5 bytes.
		QTHandle copy = new QTHandle(h.makeAndCopyHandle(24, 9), null, false);
		assertEquals(9, copy.getSize());
		h.setByteAt(24, (byte) 'Q');
		assertEquals("quickTime", new String(copy.getBytes()));
		copy.copyFromHandle(0, h, 24, 5);
		assertEquals("QuickTime", new String(copy.getBytes()));
	}

	@Test
	public void stringEdgeCases() throws Exception {
		QTHandle h = new QTHandle(8, true);
		// A zeroed handle reads as empty strings: a length byte of 0 at offset 0 and a terminator
		// at offset 7.
		assertEquals("", h.getPStringAt(0));
		assertEquals("", h.getCStringAt(7));
		h.copyFromArray(0, "abcdefgh".getBytes(), 0, 8);
		assertEquals("an unterminated C string ends at the handle's end", "abcdefgh", h.getCStringAt(0));
		// Offsets −1 and 8 both lie outside the 8-byte handle.
		for (int offset : new int[] { -1, 8 })
			try {
				h.getPStringAt(offset);
				fail();
			} catch (UtilException e) {
				assertEquals(-50, e.errorCode());
			}
		// A length byte of 200 at offset 0 would run past the 8 bytes.
		h.setByteAt(0, (byte) 200);
		try {
			h.getPStringAt(0);
			fail("a length byte past the end is refused");
		} catch (UtilException e) {
			assertEquals(-50, e.errorCode());
		}
		try {
			h.setCStringAt(4, 10, "abcdef");
			fail();
		} catch (UtilException e) {
			assertEquals(-50, e.errorCode());
		}
		// A zero first byte makes the string empty, and the 'x' after it is not read.
		assertEquals("", new StringHandle(new QTHandle(new byte[] { 0, 'x' }).makeAndCopyHandle(), null, 2).toJavaString());
	}

	@Test
	public void pointerHoldsTypedDataStringsAndClones() throws Exception {
		QTPointer p = new QTPointer(32, true);
		// Each type copies at its own width: the long at 0-7, the floats at 8 and 12, and the two
		// 2-byte chars at 16-19.
		p.copyFromArray(0, new long[] { Long.MIN_VALUE + 5 }, 0, 1);
		p.copyFromArray(8, new float[] { 1.5f, -3f }, 0, 2);
		p.copyFromArray(16, new char[] { 'h', 'i' }, 0, 2);
		assertEquals(Long.MIN_VALUE + 5, p.getLongAt(0));
		assertEquals(-3f, p.getFloatAt(12), 0);
		char[] chars = new char[2];
		p.copyToArray(16, chars, 0, 2);
		assertArrayEquals(new char[] { 'h', 'i' }, chars);
		p.setPStringAt(20, 20, "pas");
		assertEquals("pas", p.getPStringAt(20));
		// Text is cut to the room given, and the cut text plus its zero byte must fit in the
		// block: "cstring" in a room of 5 becomes "cstri", which needs bytes 24-29 of the 32.
		p.setCStringAt(24, 5, "cstring");
		assertEquals("cstri", p.getCStringAt(24));
		try {
			// At offset 30, "abc" and its zero need 4 bytes but only 2 remain.
			p.setCStringAt(30, 5, "abc");
			fail("a C string past the end is refused");
		} catch (UtilException e) {
			assertEquals(-50, e.errorCode());
		}

		// The clone has its own bytes, so the later write to p leaves the clone's long unchanged.
		QTPointer clone = (QTPointer) p.clone();
		assertArrayEquals(p.getBytes(), clone.getBytes());
		p.setIntAt(0, 1);
		assertEquals(Long.MIN_VALUE + 5, clone.getLongAt(0));
	}

	@Test
	public void stringsLeaveRoomForTheirZeroOrLengthByteAndPartsCopyWhole() throws Exception {
		QTHandle h = new QTHandle(8, true);
		QTPointer p = new QTPointer(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		// "abc" with its zero exactly fills bytes 4-7, and "xyz" with its length byte fills bytes
		// 0-3.
		h.setCStringAt(4, 3, "abc");
		h.setPStringAt(0, 3, "xyz");
		assertEquals("abc", h.getCStringAt(4));
		// Each case needs 5 bytes from offset 4 of an 8-byte block, 4 characters plus the zero or
		// length byte, so all four are refused.
		Callable<?>[] overruns = { () -> { h.setCStringAt(4, 4, "abcd"); return null; }, () -> { h.setPStringAt(4, 4, "abcd"); return null; },
				() -> { p.setCStringAt(4, 4, "abcd"); return null; }, () -> { p.setPStringAt(4, 4, "abcd"); return null; } };
		for (int i = 0; i < overruns.length; i++)
			try {
				overruns[i].call();
				fail("string " + i + " ran past the block");
			} catch (UtilException e) {
				assertEquals(-50, e.errorCode());
			}
		// makeAndCopyPtr(4, 2) copies bytes 4 and 5, which hold the values 5 and 6.
		assertArrayEquals(new byte[] { 5, 6 }, new QTPointer(p.makeAndCopyPtr(4, 2), 2, null).getBytes());
	}

	@Test
	public void outOfBoundsCopiesAreRefused() throws Exception {
		QTHandle h = new QTHandle(16, true);
		QTPointer p = new QTPointer(16, true);
		// Each copy overruns: 20 bytes of ints into 16, offset −1, elements 2-4 of a 4-short
		// array, a double from 9 to 17, a negative count, and 8 bytes from offset 12 of 16.
		Runnable[] copies = {
			() -> h.copyFromArray(0, new int[5], 0, 5),
			() -> h.copyToArray(-1, new byte[4], 0, 1),
			() -> h.copyToArray(0, new short[4], 2, 3),
			() -> p.copyFromArray(9, new double[1], 0, 1),
			() -> p.copyToArray(0, new long[2], 0, -1),
			() -> h.copyFromHandle(12, h, 0, 8),
		};
		for (int i = 0; i < copies.length; i++)
			try {
				copies[i].run();
				fail("copy " + i + " was not refused");
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		// Unlike array copies, a view that runs too long is cut: 12 + 8 shrinks to the 4 bytes
		// left, and a double ending exactly at 16 is still allowed.
		assertEquals("a view is cut at the handle's end", 4, h.toQTPointer(12, 8).getSize());
		h.copyFromArray(8, new double[] { 1 }, 0, 1);
	}

	@Test
	public void rawEncodedImageReadsAndWritesWithinItsBounds() throws Exception {
		// Two ints make 8 bytes, and the row bytes given is also 8.
		RawEncodedImage image = new RawEncodedImage(new int[] { 0x01020304, 5 }, 8);
		assertEquals(8, image.getSize());
		assertEquals(8, image.getRowBytes());
		assertEquals(5, image.getInt(4));
		image.setShort(6, (short) 7);
		image.setByte(0, (byte) 9);
		assertEquals(9, image.getByte(0));
		image.setInts(0, new int[] { 11 });
		assertEquals(11, image.getInt(0));
		// Offsets are byte offsets checked against the size of 8: an int at 5, a short at 7 or a
		// byte at 8 would overrun.
		Runnable[] outside = { () -> image.getInt(-1), () -> image.getInt(5), () -> image.setShort(7, (short) 1), () -> image.setByte(8, (byte) 1) };
		for (Runnable r : outside)
			try {
				r.run();
				fail();
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		try {
			// Two ints from offset 4 need 8 bytes, but only 4 remain.
			image.setInts(4, new int[] { 1, 2 });
			fail();
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		// The clone keeps its own bytes and the row bytes of 8.
		RawEncodedImage clone = (RawEncodedImage) image.clone();
		image.setInt(0, 12);
		assertEquals(11, clone.getInt(0));
		assertEquals(8, clone.getRowBytes());

		QTHandle h = new QTHandle(new byte[] { 1, 2, 3, 4 });
		// fromQTHandle locks the handle and writes through to its bytes; fromQTPointer likewise
		// writes into the pointer's bytes.
		RawEncodedImage fromHandle = RawEncodedImage.fromQTHandle(h);
		assertTrue(h.isLocked());
		fromHandle.setByte(3, (byte) 40);
		assertArrayEquals(new byte[] { 1, 2, 3, 40 }, h.getBytes());
		QTPointer p = new QTPointer(new byte[] { 5, 6 });
		RawEncodedImage fromPointer = RawEncodedImage.fromQTPointer(p);
		fromPointer.setByte(1, (byte) 60);
		assertArrayEquals(new byte[] { 5, 60 }, p.getBytes());
	}

	@Test
	public void rawEncodedImageOfAPixMapAndOfASprite() throws Exception {
		ImageCompressionDialog dialog = new ImageCompressionDialog();
		// A GWorld 3 pixels wide and 2 rows high has 12-byte rows, 4 bytes a pixel, so 24 bytes in
		// all.
		QDGraphics gw = dialog.newGWorld(new QDRect(0, 0, 3, 2), 0);
		RawEncodedImage pixels = RawEncodedImage.fromPixMap(gw.getPixMap());
		assertEquals(12, pixels.getRowBytes());
		assertEquals(2 * 12, pixels.getSize());
		pixels.setInt(12, 0x00ff8040);
		// fromPixMap wraps the GWorld's own pixel memory, so a second wrapper sees the write.
		assertEquals("the GWorld's own pixels", 0x00ff8040, RawEncodedImage.fromPixMap(gw.getPixMap()).getInt(12));

		dialog.defaultPixMapSettings(gw.getPixMap(), false);
		QTImage image = dialog.compressImage(gw, null);
		RawEncodedImage data = RawEncodedImage.fromQTHandle(image.getData());
		Sprite sprite = new Sprite(new SpriteWorld(gw, null, null, null), image.getDescription(), data, null, true, 1);
		// fromSprite gives the sprite's image data, sized by the description's data size and equal
		// in bytes to the compressed image.
		RawEncodedImage spriteData = RawEncodedImage.fromSprite(sprite);
		assertEquals(image.getDescription().getDataSize(), spriteData.getSize());
		assertArrayEquals(data.getBytes(), spriteData.getBytes());
	}
}
