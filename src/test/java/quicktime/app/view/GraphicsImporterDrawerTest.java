/*
 * Checks GraphicsImporterDrawer and GraphicsImporter on temporary image files, handle and URL data
 * references. It covers sizes, matrix and bounds, description, raw image data, graphics mode, clip
 * and redraw, and the error codes for unreadable, missing and short data. Each test opens and
 * closes its own session.
 */
package quicktime.app.view;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class GraphicsImporterDrawerTest {
	@Before
	public void open() throws QTException {
		QTSession.open();
	}

	@After
	public void close() {
		QTSession.close();
	}

	/**
	 * Writes a black w×h image in the given format to a temporary file. ImageIO.write returns
	 * false when it has no writer for the format, hence the assertTrue.
	 */
	static File image(String format, int w, int h) throws Exception {
		File f = File.createTempFile("image", "." + format);
		f.deleteOnExit();
		assertTrue(ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, f));
		return f;
	}

	@Test
	public void drawsAnImageFileAsItsHeaderDescribesIt() throws Exception {
		File png = image("png", 7, 5);
		GraphicsImporterDrawer d = new GraphicsImporterDrawer(new QTFile(png.getPath()));
		assertEquals(new Dimension(7, 5), d.getInitialSize());
		assertEquals(7, d.getOriginalSize().getWidth());
		assertEquals(5, d.getDisplayBounds().getHeight());

		// The rect is x 10, y 20, 14×15 over the 7×5 original, so the scale is 14/7 = 2 and 15/5 =
		// 3, with the x translation 10.
		d.setDisplayBounds(new QDRect(10, 20, 14, 15));
		Matrix m = d.getMatrix();
		assertEquals(2f, m.getSx(), 0f);
		assertEquals(3f, m.getSy(), 0f);
		assertEquals(10f, m.getTx(), 0f);
		// Moving the drawer keeps its 14×15 size.
		d.setLocation(1, 2);
		assertEquals("[1,2 14x15]", str(d.getDisplayBounds()));
		// m was taken before setLocation, so its y translation is still 20. Setting the matrix
		// brings y back to 20 along with the new x of -7.
		m.setTx(-7);
		d.setMatrix(m);
		assertEquals("[-7,20 14x15]", str(d.getDisplayBounds()));

		ImageDescription desc = d.getDescription();
		assertEquals(0x706E6720 /* 'png ' */, desc.getCType());
		assertEquals(7, desc.getWidth());
		assertEquals(5, desc.getHeight());
		// The drawer's image holds the file's encoded bytes as they are, not decoded pixels.
		byte[] file = Files.readAllBytes(png.toPath());
		RawEncodedImage data = (RawEncodedImage) d.getImage();
		assertArrayEquals(file, data.getBytes());

		d.setGraphicsMode(new GraphicsMode(32 /* blend */, new QDColor(1f, 0.5f, 0f)));
		assertEquals(32, d.getGraphicsMode().getMode());
		assertEquals(0.5f, d.getGraphicsMode().getColor().getGreen(), 0.001f);

		d.setGWorld(QDGraphics.scratch);
		assertEquals(QDGraphics.scratch, d.getGWorld());
		// There is no clip until one is set.
		assertNull(d.getClip());
		d.setClip(new Region(new QDRect(0, 0, 3, 3)));
		d.redraw(new Region(new QDRect(1, 1, 2, 2)));
		assertEquals("the clip is back after a redraw of a region", "[0,0 3x3]", str(d.getClip().getBounds()));
		// The full redraw runs while the file still exists. Once the file is deleted, a redraw of
		// a region fails with fnfErr, which shows that it reads the file again.
		d.redraw(null);
		assertTrue(png.delete());
		try {
			d.redraw(new Region(new QDRect(1, 1, 2, 2)));
			fail("a redraw of a region draws from the image file");
		} catch (QTException e) {
			assertEquals(-43 /* fnfErr */, e.errorCode());
		}
	}

	static String str(QDRect r) {
		return "[" + r.getX() + "," + r.getY() + " " + r.getWidth() + "x" + r.getHeight() + "]";
	}

	@Test
	public void readsTheSizeFromPngJpegGifAndBmpHeaders() throws Exception {
		// Every name has three letters, so each width is 300 + 3 = 303.
		for (String format : Arrays.asList("png", "jpg", "gif", "bmp")) {
			GraphicsImporter gi = new GraphicsImporter(new QTFile(image(format, 300 + format.length(), 2).getPath()));
			assertEquals(format, "[0,0 303x2]", str(gi.getNaturalBounds()));
		}
	}

	@Test
	public void opensImagesThroughHandleAndUrlDataRefs() throws Exception {
		File png = image("png", 9, 4);
		byte[] bytes = Files.readAllBytes(png.toPath());
		// The same PNG bytes are read from a handle, then through a file URL.
		GraphicsImporterDrawer inHandle = new GraphicsImporterDrawer(new DataRef(new QTHandle(bytes)));
		assertEquals(new Dimension(9, 4), inHandle.getInitialSize());
		assertArrayEquals(bytes, ((RawEncodedImage) inHandle.getImage()).getBytes());
		GraphicsImporterDrawer atUrl = new GraphicsImporterDrawer(new DataRef("file://" + png.getPath()));
		assertEquals(new Dimension(9, 4), atUrl.getInitialSize());
	}

	@Test
	public void refusesFilesItCannotReadAndReadsPastTheData() throws Exception {
		File text = File.createTempFile("image", ".txt");
		text.deleteOnExit();
		Files.write(text.toPath(), "not an image".getBytes());
		// A text file gets cantFindHandler, and the same path gets fnfErr once deleted.
		assertError(-2003 /* cantFindHandler */, text);
		assertTrue(text.delete());
		assertError(-43 /* fnfErr */, text);

		GraphicsImporter gi = new GraphicsImporter(new QTFile(image("png", 2, 2).getPath()));
		// An 8-byte cleared buffer is read from 4 bytes before the end of the data. Only 4 bytes
		// remain, so the read fails with eofErr.
		RawEncodedImage buffer = new RawEncodedImage(8, true);
		try {
			gi.readData(buffer, gi.getDataSize() - 4, 8);
			fail();
		} catch (QTException e) {
			assertEquals(-39 /* eofErr */, e.errorCode());
		}
	}

	static void assertError(int code, File f) {
		try {
			new GraphicsImporterDrawer(new QTFile(f.getPath()));
			fail();
		} catch (QTException e) {
			assertEquals(code, e.errorCode());
		}
	}
}
