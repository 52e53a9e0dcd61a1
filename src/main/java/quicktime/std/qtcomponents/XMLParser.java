/*
 * Wraps the XML parser component. Callers declare element and attribute identifiers, then parse a
 * file or data reference into an XMLDoc, or with event-only parsing receive only handler calls.
 * Each handler setter wraps the Java callback in an XMLDispatcher and passes its ID to the engine.
 * It records the dispatcher in one of seven slots, so the one it replaces, or one the engine
 * refuses, is cleaned up. _dispose cleans up whatever dispatchers remain.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTUtils;

// the XML parser component: declares identifiers, parses into an XMLDoc and calls the event handlers
public final class XMLParser extends Component {

	private static boolean apriori = QTSession.apriori();

	public static final int xmlParseFlagEventParseOnly = 4;
	public static final int xmlParseFlagPreserveWhiteSpace = 8;

	// start document, end document, start element, end element, comment, character data, processing instruction
	private XMLDispatcher[] handlers = new XMLDispatcher[7];

	public XMLParser() throws QTException {
		super(1885434483 /* 'pars' */, 2020437024 /* 'xml ' */);
	}

	// the element's identifier: elementID, or one the parser assigns when it is 0; elementFlags 2: preserve white space
	public int addElement(String elementName, int elementID, int elementFlags) throws StdQTException {
		// The one-element array lets the native call write back the identifier. It starts as the
		// caller's elementID so that value is what the engine receives.
		int[] id = { elementID };
		// The name crosses as C string bytes. A failing result throws before id[0] is read.
		StdQTException.checkError(XMLParseAddElement(_ID(), QTUtils.String2CString(elementName), id, elementFlags));
		return id[0];
	}
	public int addAttribute(int elementID, String attributeName, int attributeID) throws StdQTException {
		// Declares the attribute with value kind 0 and no kind info.
		return addAttributeAndValue(elementID, attributeName, attributeID, 0, null);
	}
	// attributeValueKindInfo: for the enum kinds (32, 64) the values separated by spaces
	public int addAttributeAndValue(int elementID, String attributeName, int attributeID, int attributeValueKind, String attributeValueKindInfo) throws StdQTException {
		int[] id = { attributeID };
		// Null kind info is passed as a null array, not as an empty C string.
		StdQTException.checkError(XMLParseAddAttributeAndValue(_ID(), elementID, QTUtils.String2CString(attributeName), id, attributeValueKind,
			attributeValueKindInfo == null ? null : QTUtils.String2CString(attributeValueKindInfo)));
		return id[0];
	}

	// null when parseFlags has xmlParseFlagEventParseOnly
	public XMLDoc parse(QTFile fileIn, int parseFlags) throws QTException {
		int[] doc = new int[1];
		// The engine writes the new document's address into doc[0]. A value of 0 means no document
		// came back, and parse then returns null.
		StdQTException.checkError(XMLParseFile(_ID(), fileIn.getFSSpec(false, 1024), parseFlags, doc));
		// Each XMLDoc keeps this parser, so its disposal goes through the same component.
		return doc[0] == 0 ? null : new XMLDoc(doc[0], this);
	}
	public XMLDoc parse(DataRef dataRef, int parseFlags) throws QTException {
		int[] doc = new int[1];
		// The data reference's type travels with its ID.
		StdQTException.checkError(XMLParseDataRef(_ID(), QTObject.ID(dataRef), dataRef.getType(), parseFlags, doc));
		return doc[0] == 0 ? null : new XMLDoc(doc[0], this);
	}

	public void setEventParseRefCon(int refCon) throws StdQTException {
		StdQTException.checkError(XMLParseSetEventParseRefCon(_ID(), refCon));
	}
	public void setStartDocumentHandler(XMLStartDocProc startDocument) throws StdQTException {
		// A null callback gives a null dispatcher, which id() turns into 0 for the engine.
		XMLDispatcher d = startDocument == null ? null : new XMLDispatcher(startDocument);
		// id(d) is evaluated before the native setter runs, and the setter's result then decides
		// in handler() whether slot 0 keeps d. The same pattern holds for slots 1 to 6 below.
		handler(0, d, XMLParseSetStartDocumentHandler(_ID(), id(d)));
	}
	public void setEndDocumentHandler(XMLEndDocProc endDocument) throws StdQTException {
		XMLDispatcher d = endDocument == null ? null : new XMLDispatcher(endDocument);
		handler(1, d, XMLParseSetEndDocumentHandler(_ID(), id(d)));
	}
	public void setStartElementHandler(XMLStartElementProc startElement) throws StdQTException {
		XMLDispatcher d = startElement == null ? null : new XMLDispatcher(startElement);
		handler(2, d, XMLParseSetStartElementHandler(_ID(), id(d)));
	}
	public void setEndElementHandler(XMLEndElementProc endElement) throws StdQTException {
		XMLDispatcher d = endElement == null ? null : new XMLDispatcher(endElement);
		handler(3, d, XMLParseSetEndElementHandler(_ID(), id(d)));
	}
	public void setCommentHandler(XMLCommentProc comment) throws StdQTException {
		XMLDispatcher d = comment == null ? null : new XMLDispatcher(comment);
		handler(4, d, XMLParseSetCommentHandler(_ID(), id(d)));
	}
	public void setCharDataHandler(XMLCharDataProc charData) throws StdQTException {
		XMLDispatcher d = charData == null ? null : new XMLDispatcher(charData);
		handler(5, d, XMLParseSetCharDataHandler(_ID(), id(d)));
	}
	public void setPreprocessInstructionHandler(XMLPreprocessorProc preprocessInstruction) throws StdQTException {
		XMLDispatcher d = preprocessInstruction == null ? null : new XMLDispatcher(preprocessInstruction);
		handler(6, d, XMLParseSetPreprocessInstructionHandler(_ID(), id(d)));
	}

	protected void _dispose() throws QTException {
		// Cleans up each dispatcher still held and empties its slot, so a second call finds
		// nothing left to clean.
		for (int i = 0; i < handlers.length; i++)
			if (handlers[i] != null) {
				handlers[i].cleanup();
				handlers[i] = null;
			}
	}

	private static int id(XMLDispatcher d) {
		// 0 stands for no handler; otherwise the dispatcher's own ID is passed.
		return d == null ? 0 : d.ID();
	}
	// keeps the dispatcher the engine took and cleans up the one it replaced (or the refused one)
	private void handler(int index, XMLDispatcher d, int err) throws StdQTException {
		// Starts as the new dispatcher so that, if the engine refuses it, the unused wrapper is
		// the one cleaned up.
		XMLDispatcher old = d;
		// On success the slot takes the new dispatcher and the previous occupant becomes the one
		// cleaned up. For example, setting a comment handler twice cleans up the first wrapper.
		if (err == 0) {
			old = handlers[index];
			handlers[index] = d;
		}
		if (old != null)
			old.cleanup();
		// Cleanup runs before the error check, so a failed call releases the refused dispatcher
		// before it throws.
		StdQTException.checkError(err);
	}

	/**
	 * Identifiers and documents come back through one-element int arrays; every native returns a
	 * result code for checkError.
	 */
	private static native int XMLParseAddElement(int aParser, byte[] elementName, int[] elementID, int elementFlags);
	private static native int XMLParseAddAttributeAndValue(int aParser, int elementID, byte[] attributeName, int[] attributeID, int attributeValueKind, byte[] attributeValueKindInfo);
	private static native int XMLParseFile(int aParser, byte[] fileSpec, int parseFlags, int[] document);
	private static native int XMLParseDataRef(int aParser, int dataRef, int dataRefType, int parseFlags, int[] document);
	private static native int XMLParseSetEventParseRefCon(int aParser, int refCon);
	private static native int XMLParseSetStartDocumentHandler(int aParser, int startDocument);
	private static native int XMLParseSetEndDocumentHandler(int aParser, int endDocument);
	private static native int XMLParseSetStartElementHandler(int aParser, int startElement);
	private static native int XMLParseSetEndElementHandler(int aParser, int endElement);
	private static native int XMLParseSetCommentHandler(int aParser, int comment);
	private static native int XMLParseSetCharDataHandler(int aParser, int charData);
	private static native int XMLParseSetPreprocessInstructionHandler(int aParser, int preprocessInstruction);

}
