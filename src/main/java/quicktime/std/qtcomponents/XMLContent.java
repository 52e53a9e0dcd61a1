/*
 * Reads one entry of a native contents array in place. The entry's address is its ID, its first
 * int is the kind, and at offset 4 it holds either an element or a pointer to NUL-terminated
 * character data. Both accessors check the kind first and throw -50 when it does not match.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

// an entry of an element's contents: its kind, then the element or the character data it holds
public final class XMLContent extends QTObject {

	private static boolean apriori = QTSession.apriori();

	/**
	 * One shared owner object serves every XMLContent.
	 */
	private static Object owner = new Object();

	public static final int xmlContentTypeInvalid = 0;
	public static final int xmlContentTypeElement = 1;
	public static final int xmlContentTypeCharData = 2;

	private static final int kXMLContentSize = 20;
	private static final int kKindOffset = 0;
	private static final int kContentOffset = 4;

	XMLContent(int id) throws QTException {
		super(id, owner);
	}

	// wraps the index-th entry of a native array of contents
	XMLContent(int pointerToContentsArray, int index) throws QTException {
		// Entries are 20 bytes apart, so index 2 of an array at address A becomes A + 40.
		super(pointerToContentsArray + (kXMLContentSize * index), owner);
	}

	/**
	 * Reads the kind of the index-th entry counting from this one; for example, index 1 reads the
	 * int 20 bytes further on.
	 */
	int getNthIdentifier(int index) {
		return getIntFromPointer(_ID(), index * kXMLContentSize + kKindOffset);
	}
	public int getKind() {
		return getIntFromPointer(_ID(), kKindOffset);
	}
	public XMLElement getElement() throws QTException {
		// The element is embedded at offset 4 rather than pointed to, so it is wrapped at that
		// address.
		if (getKind() == xmlContentTypeElement)
			return new XMLElement(_ID() + kContentOffset);

		throw new StdQTException(-50);
	}
	public String getCharData() throws StdQTException {
		if (getKind() != xmlContentTypeCharData)
			throw new StdQTException(-50);

		// Offset 4 holds a pointer to the text, not the text itself.
		int str = getIntFromPointer(_ID(), kContentOffset);
		int len = 0;
		// Walks the C string byte by byte up to its zero terminator to find its length; an empty
		// string gives len 0.
		while (getByteFromPointer(str, len) != 0)
			len++;

		byte[] bytes = new byte[len];
		copyPointerToArray(str, 0, bytes, 0, len);
		// Only the len bytes before the terminator are copied and converted.
		return QTUtils.CString2String(bytes, 0);
	}

	private static native byte getByteFromPointer(int id, int offset);
	private static native int getIntFromPointer(int id, int offset);
	private static native void copyPointerToArray(int id, int offset, byte[] array, int off, int len);

}
