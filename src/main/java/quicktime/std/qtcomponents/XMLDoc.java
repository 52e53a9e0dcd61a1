/*
 * Wraps a parsed document at a native address. The root element sits 4 bytes in and is wrapped
 * afresh on each call, and disposal hands the document back to the parser that built it.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

// a parsed document: the engine's XMLDocRecord (its storage, then the root element at offset 4)
public final class XMLDoc extends QTObject {

	private static boolean apriori = QTSession.apriori();

	/**
	 * Kept so that _dispose can pass the same parser that created this document.
	 */
	private XMLParser parser;

	XMLDoc(int id, XMLParser parser) throws QTException {
		super(id, null);
		this.parser = parser;
	}

	public XMLElement getRootElement() throws QTException {
		return new XMLElement(_ID() + 4);
	}

	protected void _dispose() throws QTException {
		StdQTException.checkError(XMLParseDisposeXMLDoc(QTObject.ID(parser), _ID()));
	}

	private static native int XMLParseDisposeXMLDoc(int aParser, int document);

}
