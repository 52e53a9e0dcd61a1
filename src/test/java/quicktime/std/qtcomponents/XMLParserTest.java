/*
 * Tests XMLParser in two modes. In the tree mode, parse builds an XMLDoc whose elements and
 * attributes carry the identifiers returned when their names were declared. In the event mode,
 * parse calls the registered handlers in document order. Names and the value kinds that type
 * attribute values are declared before parse. Each test opens its own session and parser and
 * closes the session afterwards, and input comes from temporary files or from a data ref over a
 * handle.
 */
package quicktime.std.qtcomponents;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDColor;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

public class XMLParserTest {
	private XMLParser parser;

	@Before
	public void open() throws QTException {
		QTSession.open();
		parser = new XMLParser();
	}

	@After
	public void close() {
		QTSession.close();
	}

	/**
	 * Writes the XML to a temporary file that is deleted when the JVM exits, and returns its path
	 * as a QTFile for parse.
	 */
	private static QTFile file(String xml) throws Exception {
		File f = File.createTempFile("xmlparser", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), xml);
		return new QTFile(f.getPath());
	}

	@Test
	public void parsesIntoElementsWithTypedAttributesAndContents() throws Exception {
		// addElement returns the identifier that the parsed tree later reports for that element
		// name.
		int movie = parser.addElement("movie", 0, 0);
		int track = parser.addElement("track", 20, 0);
		int name = parser.addAttribute(movie, "name", 0);
		// The value-kind argument is a bit set: 1 types width as an integer, 1|2 lets scale be an
		// integer or a percent, and 4, 8, 16 and 32 give boolean, on/off, colour and an
		// enumeration of the space-separated choices.
		int width = parser.addAttributeAndValue(movie, "width", 0, 1, null);
		parser.addAttributeAndValue(movie, "scale", 0, 1 | 2, null);
		parser.addAttributeAndValue(movie, "loop", 0, 4, null);
		parser.addAttributeAndValue(movie, "audio", 0, 8, null);
		parser.addAttributeAndValue(movie, "bg", 0, 16, null);
		parser.addAttributeAndValue(movie, "kind", 0, 32, "narrow wide");
		parser.addAttributeAndValue(movie, "size", 0, 1, null);
		parser.addAttributeAndValue(movie, "video", 0, 8, null);
		XMLDoc doc = parser.parse(file("<?xml version=\"1.0\"?>\n<movie name=\"intro\" width=\"320\" scale=\"50%\" loop=\"true\""
				+ " audio=\"off\" bg=\"#ff8000\" kind=\"Wide\" size=\"big\" video=\"on\">\n  <track>hello</track>\n</movie>\n"), 0);
		XMLElement root = doc.getRootElement();
		assertEquals(movie, root.getIdentifier());
		XMLAttribute[] a = root.getAttributes();
		assertEquals(9, a.length);
		assertEquals(name, a[0].getIdentifier());
		assertEquals("intro", a[0].getCharString());
		assertEquals(width, a[1].getIdentifier());
		assertEquals(320, a[1].getInteger());
		// Of the two kinds allowed for scale, "50%" is typed as kind 2, with a percent of 50.
		assertEquals(2, a[2].getValueKind());
		assertEquals(50, a[2].getPercent());
		assertTrue(a[3].getBoolean());
		assertFalse(a[4].getOnOff());
		QDColor bg = a[5].getRGBColor();
		// Colour parts are scaled to the range 0 to 1: ff gives 1, 80 gives 128 / 255 ≈ 0.502 and
		// 00 gives 0.
		assertEquals(1f, bg.getRed(), 0.001f);
		assertEquals(0.502f, bg.getGreen(), 0.001f);
		assertEquals(0f, bg.getBlue(), 0.001f);
		// Enumeration choices count from 1 and ignore case, so "Wide" is choice 2 of "narrow
		// wide".
		assertEquals(2, a[6].getEnum());
		// a value its kind does not parse stays a character string
		assertEquals(0, a[7].getValueKind());
		assertEquals("big", a[7].getCharString());
		assertTrue(a[8].getOnOff());
		XMLContent[] c = root.getContents();
		assertEquals(1, c.length);
		XMLElement t = c[0].getElement();
		assertEquals(track, t.getIdentifier());
		// An element with no attributes gives null rather than an empty array.
		assertNull(t.getAttributes());
		assertEquals("hello", t.getContents()[0].getCharData());
		doc.disposeQTObject();
	}

	@Test
	public void undeclaredNamesAreUnrecognizedWithTheirNames() throws Exception {
		int a = parser.addElement("a", 0, 0);
		// Only a is declared; the undeclared attribute x and element b are still kept, flagged as
		// unrecognized, with their names.
		XMLDoc doc = parser.parse(new DataRef(new QTHandle("<a x=\"1\">one <b/> two</a>".getBytes())), 0);
		XMLElement root = doc.getRootElement();
		assertEquals(a, root.getIdentifier());
		XMLAttribute x = root.getAttributes()[0];
		assertTrue(x.identifierUnrecognized());
		assertEquals("x", x.getName());
		assertEquals("1", x.getValueString());
		XMLContent[] c = root.getContents();
		// The text on either side of the child element becomes separate content items, with their
		// spaces kept.
		assertEquals(3, c.length);
		assertEquals("one ", c[0].getCharData());
		assertTrue(c[1].getElement().identifierUnrecognized());
		assertEquals("b", c[1].getElement().getName());
		assertEquals(" two", c[2].getCharData());
		// An unrecognized element has no identifier, so asking for one fails with -50.
		try {
			c[1].getElement().getIdentifier();
			fail();
		} catch (QTException e) {
			assertEquals(-50, e.errorCode());
		}
		try {
			// A mismatched closing tag fails the whole parse with -50.
			parser.parse(file("<a><b></a>"), 0);
			fail("malformed");
		} catch (QTException e) {
			assertEquals(-50, e.errorCode());
		}
	}

	@Test
	public void eventParseCallsEveryHandlerInDocumentOrder() throws Exception {
		List<String> ev = new ArrayList<>();
		parser.setStartDocumentHandler(() -> ev.add("startDoc"));
		parser.setEndDocumentHandler(() -> ev.add("endDoc"));
		parser.setStartElementHandler((n, at) -> ev.add("start " + n + " " + Arrays.toString(at)));
		parser.setEndElementHandler(n -> ev.add("end " + n));
		parser.setCommentHandler(s -> ev.add("comment " + s));
		parser.setCharDataHandler(s -> ev.add("chars " + s));
		parser.setPreprocessInstructionHandler((n, p) -> ev.add("pi " + n + " " + Arrays.toString(p)));
		// With xmlParseFlagEventParseOnly, parse builds no tree and returns null, so only the
		// handlers see the document.
		assertNull(parser.parse(file("<?xml version=\"1.0\"?><a x=\"1\" y=\"2\"><!--note--><?style href=\"s.css\" media?>t<b/></a>"),
				XMLParser.xmlParseFlagEventParseOnly));
		// Attributes reach the handlers as a flat list of names and values; an attribute with no
		// value, like media, gets an empty value, and an element with no attributes passes null.
		assertEquals(Arrays.asList("startDoc", "start a [x, 1, y, 2]", "comment note", "pi style [href, s.css, media, ]",
				"chars t", "start b null", "end b", "end a", "endDoc"), ev);
	}

	@Test
	public void handlerErrorStopsTheParseAndReplacedHandlersAreNotCalled() throws Exception {
		List<String> ev = new ArrayList<>();
		parser.setStartElementHandler((n, at) -> ev.add("old " + n));
		// Setting a handler replaces the previous one, so "old" never appears.
		parser.setStartElementHandler((n, at) -> {
			ev.add(n);
			if (n.equals("b"))
				throw new QTException(-8);
		});
		parser.setEndDocumentHandler(() -> ev.add("endDoc"));
		QTFile f = file("<a><b/><c/></a>");
		try {
			parser.parse(f, 0);
			fail();
		} catch (QTException e) {
			assertEquals(-8, e.errorCode());
		}
		assertEquals(Arrays.asList("a", "b"), ev);
		// Null clears both handlers, so the later tree parse succeeds and the list keeps its two
		// entries.
		parser.setStartElementHandler(null);
		parser.setEndDocumentHandler(null);
		assertNotNull(parser.parse(f, 0));
		assertEquals(2, ev.size());
	}
}
