package quicktime.util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A QuickTime structure held in a Java byte array, in this machine's byte order, as the engine
 * reads and writes it. Java serialisation keeps its bytes as they are; the subclasses that serialise
 * themselves write them big-endian.
 */
public abstract class QTByteObject implements Cloneable, Serializable {
	/**
	 * The structure's fields, laid out in this machine's byte order; every accessor below reads
	 * and writes this array directly.
	 */
	protected byte[] bytes;

	protected QTByteObject(int size) {
		bytes = new byte[size];
	}

	protected QTByteObject(byte[] b) {
		// Copies the caller's array, so later writes to it do not reach the structure.
		bytes = (byte[]) b.clone();
	}

	/** The structure's own bytes. */
	public byte[] getBytes() {
		// Returns the array itself, not a copy: writes to it change the structure, and native
		// calls can fill it in place.
		return bytes;
	}

	protected int getSize() {
		return bytes.length;
	}

	private ByteBuffer buffer() {
		// A fresh view on each call, so no position is shared between calls. Offsets are absolute,
		// and a value running past the end throws IndexOutOfBoundsException.
		return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
	}

	protected byte getByteAt(int offset) {
		return bytes[offset];
	}

	protected short getShortAt(int offset) {
		return buffer().getShort(offset);
	}

	protected int getIntAt(int offset) {
		return buffer().getInt(offset);
	}

	protected float getFloatAt(int offset) {
		return buffer().getFloat(offset);
	}

	protected double getDoubleAt(int offset) {
		return buffer().getDouble(offset);
	}

	protected void setByteAt(int offset, byte value) {
		bytes[offset] = value;
	}

	protected void setShortAt(int offset, short value) {
		buffer().putShort(offset, value);
	}

	protected void setIntAt(int offset, int value) {
		buffer().putInt(offset, value);
	}

	protected void setFloatAt(int offset, float value) {
		buffer().putFloat(offset, value);
	}

	protected void setDoubleAt(int offset, double value) {
		buffer().putDouble(offset, value);
	}

	/** Copies length bytes of src from srcOffset into the structure at offset. */
	protected void setBytesAt(int offset, int length, byte[] src, int srcOffset) {
		System.arraycopy(src, srcOffset, bytes, offset, length);
	}

	protected Object clone() throws CloneNotSupportedException {
		QTByteObject o = (QTByteObject) super.clone();
		// super.clone copies only the reference. Without a new array, the clone and the original
		// would share their bytes.
		o.bytes = (byte[]) bytes.clone();
		return o;
	}

	public String toString() {
		return getClass().getName() + "[size=" + bytes.length + "]";
	}
}
