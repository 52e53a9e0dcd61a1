/*
 * Reads a native XML element record of 16 bytes holding four four-byte fields: the identifier, the
 * name pointer, the attribute array pointer and the contents array pointer. Attributes and
 * contents are counted by walking records until an identifier of zero. Each record is then wrapped
 * as an XMLAttribute or XMLContent view into the same memory. An identifier of -1 marks an
 * unrecognized element, whose name alone is readable.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;
import quicktime.util.UtilException;

public final class XMLElement extends QTObject {

	private static boolean apriori = QTSession.apriori();

	private static Object owner = new Object();

	XMLElement(int id) throws QTException {
		super(id, owner);
	}

	private static final int kXMLElementSize = 16;
	private static final int kIdentifierOffset = 0;
	private static final int kNameOffset = 4;
	private static final int kAttributesOffset = 8;
	private static final int kContentsOffset = 12;

	public int getIdentifier() throws StdQTException {
		int result = getIntFromPointer(_ID(), kIdentifierOffset);
		if (result != -1)
			return result;
		
		// Prints a message before throwing error -50 for an unrecognized element.
		System.out.println("XMLElement.getIdentifier() called but is xmlIdentifierUnrecognized");
		throw new StdQTException(-50);
	}
	public boolean identifierUnrecognized() {
		int result = getIntFromPointer(_ID(), kIdentifierOffset);
		return result == -1;
	}
	public String getName() throws StdQTException, UtilException {
		if (getIntFromPointer(_ID(), kIdentifierOffset) == -1)
			return getStringFromPointer(getIntFromPointer(_ID(), kNameOffset));
		
		System.out.println("XMLElement.getName() called but not xmlIdentifierUnrecognized");
		throw new StdQTException(-50);
	}
	public int countAttributes() throws StdQTException, QTException {
		int attrPtr = getIntFromPointer(_ID(), kAttributesOffset);
		if (attrPtr != 0) {
			int count = 0;
			// A view on the first record is used only to read identifiers record by record; the
			// loop stops at the first zero identifier, so two attributes followed by a zero record
			// give 2.
			XMLAttribute xAttr = new XMLAttribute(attrPtr);
			for (; xAttr.getNthIdentifier(count) != 0; count++)
				;
			return count; 
		}
		return 0;
	}
	public XMLAttribute[] getAttributes() throws StdQTException, QTException {
		int count = countAttributes();
		// With no attributes this returns null, not an empty array, so callers must check for
		// null.
		if (count != 0) {
			XMLAttribute[] xa = new XMLAttribute[count];
			int attr = getIntFromPointer(_ID(), kAttributesOffset);
			for (int i = 0; i < count; i++)
				xa[i] = new XMLAttribute(attr, i);
			
			return xa;
		}
		return null;
	}
	public int countContents() throws StdQTException, QTException {
		int contentsPtr = getIntFromPointer(_ID(), kContentsOffset);
		if (contentsPtr != 0) {
			int count = 0;
			// Same scan for a zero identifier as countAttributes, using
			// XMLContent.getNthIdentifier.
			XMLContent xContent = new XMLContent(contentsPtr);
			for (; xContent.getNthIdentifier(count) != 0; count++)
				;
			return count; 
		}
		return 0;
	}
	public XMLContent[] getContents() throws StdQTException, QTException {
		int count = countContents();
		if (count != 0) {
			// The pointer is read again rather than kept from countContents; the i-th view wraps
			// the i-th record of the same array.
			int cPtr = getIntFromPointer(_ID(), kContentsOffset);
			XMLContent[] xc = new XMLContent[count];
			for (int i = 0; i < count; i++)
				xc[i] = new XMLContent(cPtr, i);
			
			return xc;
		}
		return null;
	}
	private String getStringFromPointer(int pointerToString) {
		if (pointerToString == 0)
			return "";
		
		// Counts bytes until the zero terminator; a null pointer gives "".
		int len = 0;
		int offset = 0;
		while (getByteFromPointer(pointerToString, offset++) != 0)
			len++;
		
		byte[] bytes = new byte[len];
		copyPointerToArray(pointerToString, 0, bytes, 0, len);
		return QTUtils.CString2String(bytes, 0);
	}

	private static native byte getByteFromPointer(int id, int offset);
	private static native int getIntFromPointer(int id, int offset);
	private static native void copyPointerToArray(int id, int offset, byte[] array, int off, int len);

}
