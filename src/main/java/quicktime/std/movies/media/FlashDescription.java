/*
 * Sample description for 'flsh' media whose 28 bytes end with three int fields: version at 16,
 * decompressor type at 20 and sample flags at 24, so 16 + 3 × 4 = 28. Its endian descriptor
 * extends the base one with a single extra flip spec. That descriptor is built on the first
 * request and then cached in a static field.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;

public final class FlashDescription extends SampleDescription {
  private static boolean apriori = QTSession.apriori();

  /** @declaredconstant kNativeSize - 28 */
	public static final int kNativeSize = 28;

  private static EndianDescriptor ed;

  protected static EndianDescriptor makeED()
  {
    final EndianDescriptor ed = SampleDescription.makeED();
    ed.addFlipSpec(new EndianFlipSpec(16, 4, 3));
    return ed;
  }  

  public static EndianDescriptor getEndianDescriptor() {
    if (ed == null) {
      ed = makeED();
    }
    return ed;
  }

  public FlashDescription()
    throws QTException
  {
    super(kNativeSize, true /* newHandle */, 1718383464 /* 'flsh' */);
  }

  private FlashDescription(int handle)
  {
    // Wraps the handle produced by makeAndCopyHandle for clone.
    super(handle, null, false);
  }

  public Object clone() {
    return new FlashDescription(makeAndCopyHandle());
  }

  public void setVersion(int version) {
    setIntAt(16, version);
  }

  public int getVersion() {
    return getIntAt(16);
  }

  public void setDecompressorType(int decompressorID) {
    setIntAt(20, decompressorID);
  }

  public int getDecompressorType() {
    return getIntAt(20);
  }

  public void setSampleFlags(int flags) {
    setIntAt(24, flags);
  }

  public int getSampleFlags() {
    return getIntAt(24);
  }
}
