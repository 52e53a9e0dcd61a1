/*
 * Reads the fields of a native XML attribute record directly from memory, using the record's
 * address as the object ID and fixed byte offsets into a 22-byte record. An identifier of -1 marks
 * an attribute that the parser did not recognize. Such an attribute exposes its name, while
 * getIdentifier and every typed getter throw error -50. Each typed getter checks the value kind
 * first and reads the value field only when the kind matches. Strings are read by scanning native
 * memory up to a zero byte.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDColor;
import quicktime.std.StdQTException;
import quicktime.util.QTUtils;
import quicktime.util.UtilException;

public final class XMLAttribute extends QTObject {

	private static boolean apriori = QTSession.apriori();

	private static Object owner = new Object();
	private static final boolean debug = false;

	XMLAttribute(int id) throws QTException {
		super(id, new Object());
	}

	// wraps the index-th entry of a native array of attributes
	XMLAttribute(int pointerToAttributesArray, int index) throws QTException {
		// Address arithmetic picks the record: with index 2 the ID is the base plus 44. Every view
		// made this way shares one static owner object.
		super(pointerToAttributesArray + (kXMLAttributeSize * index), owner);
	}

	/**
	 * Record layout: the identifier, name pointer and value kind each take four bytes, the value
	 * field spans six bytes from offset 12, and the value-string pointer sits at offset 18.
	 */
	private static final int kXMLAttributeSize = 22;
	private static final int kIdentifierOffset = 0;
	private static final int kNameOffset = 4;
	private static final int kValueKindOffset = 8;
	private static final int kValueOffset = 12;
	private static final int kValueStrOffset = 18;

	public boolean identifierUnrecognized() {
		int result = getIntFromPointer(_ID(), kIdentifierOffset);
		return result == -1;
	}
	public int getIdentifier() throws StdQTException {
		int result = getIntFromPointer(_ID(), kIdentifierOffset);
		if (result != -1)
			return result;
		
		throw new StdQTException(-50);
	}
	int getNthIdentifier(int index) {
		// Offsets are relative to this object's address, so on the first record this reads the
		// identifier of the index-th record; XMLElement counts attributes by calling it until it
		// returns zero.
		return getIntFromPointer(_ID(), index * kXMLAttributeSize);
	}
	public String getName() throws StdQTException, UtilException {
		if (getIntFromPointer(_ID(), kIdentifierOffset) == -1)
			return getStringFromPointer(getIntFromPointer(_ID(), kNameOffset));
		
		throw new StdQTException(-50);
	}
	public int getValueKind() throws StdQTException {
		// An attribute with an unrecognized identifier fails here, so every typed getter below
		// rejects it too.
		getIdentifier(); // throws an exception if necessary
		return getIntFromPointer(_ID(), kValueKindOffset);
	}
	public String getValueString() throws StdQTException, UtilException {
		// Unlike the typed getters, this makes no identifier or kind check.
		return getStringFromPointer(getIntFromPointer(_ID(), kValueStrOffset));
	}
	public String getCharString() throws StdQTException {
		// attributeValueKindCharString
		if (getValueKind() == 0)
			return getStringFromPointer(getIntFromPointer(_ID(), kValueOffset));
		
		throw new StdQTException("XMLAttribute.getCharString() : kind not attributeValueKindCharString");
	}
	public int getInteger() throws StdQTException { 
		// attributeValueKindInteger
		if (getValueKind() == 1)
			return getIntFromPointer(_ID(), kValueOffset);
		
		throw new StdQTException("XMLAttribute.getInteger() : kind not attributeValueKindInteger");
	}

	public int getPercent() throws StdQTException { 
		// attributeValueKindPercent
		if (getValueKind() == 2)
			return getIntFromPointer(_ID(), kValueOffset);
		
		throw new StdQTException("XMLAttribute.getPercent() : kind not attributeValueKindPercent");
	}

	public boolean getBoolean() throws StdQTException { 
		// attributeValueKindBoolean
		if (getValueKind() == 4)
			return getIntFromPointer(_ID(), kValueOffset) != 0;
		
		throw new StdQTException("XMLAttribute.getBoolean() : kind not attributeValueKindBoolean");
	}
	public boolean getOnOff() throws StdQTException { 
		// attributeValueKindOnOff
		if (getValueKind() == 8)
			return getIntFromPointer(_ID(), kValueOffset) != 0;
		
		throw new StdQTException("XMLAttribute.getOnOff() : kind not attributeValueKindOnOff");
	}
	public QDColor getRGBColor() throws StdQTException { 
		if (getValueKind() == 16) {
			// The six bytes between the value offset and the value-string pointer are copied as
			// the color data.
			byte[] rgb = new byte[6];
			for (int i = 0; i < rgb.length; i++)
				rgb[i] = getByteFromPointer(_ID(), kValueOffset + i);
			
			return QDColor.fromArray(rgb, 6);
		}
		
		throw new StdQTException(-50);
	}
	public int getEnum() throws StdQTException { 
		// Kinds 32 and 64 both store a plain integer in the value field.
		switch (getValueKind()) {
			case 32:
			case 64:
				return getIntFromPointer(_ID(), kValueOffset);
			default: 
				throw new StdQTException(-50);
		}
	}
	private String getStringFromPointer(int pointerToString) {
		if (pointerToString == 0)
			return "";
		
		// Counts bytes up to the terminating zero: "abc" followed by a zero byte gives len 3, and
		// an empty string copies zero bytes.
		int len = 0;
		int offset = 0;
		while (getByteFromPointer(pointerToString, offset++) != 0)
			len++;
		
		byte[] bytes = new byte[len];
		copyPointerToArray(pointerToString, 0, bytes, 0, len);
		return QTUtils.CString2String(bytes, 0);
	}

	private static native byte getByteFromPointer(int id, int offset);
	private static native short getShortFromPointer(int id, int offset);
	private static native int getIntFromPointer(int id, int offset);
	private static native void copyPointerToArray(int id, int offset, byte[] array, int off, int len);

}
