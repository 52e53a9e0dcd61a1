/*
 * A 28-byte sample description for the sprite type code: the base 16-byte header followed by three
 * 4-byte fields, version, decompressor type and sample flags, at offsets 16, 20 and 24.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;

/**
* Wrapper for SpriteDescription.
*/
public final class SpriteDescription extends SampleDescription {
  private static boolean apriori = QTSession.apriori();
  
  /**
   * Size of the native structure.
   */
  public static final int kNativeSize = 28;
  
  /**
   * Creates the endian information
   */
  protected static EndianDescriptor makeED() {
    // Starts from the base specs and adds one more for the region past the base header; this hides
    // the static base method.
    EndianDescriptor sD = SampleDescription.makeED();
    sD.addFlipSpec(new EndianFlipSpec(16, 4, 3));
    return sD;
  }
  
  /**
   * Endian information
   */
  private static EndianDescriptor ed;
  
  /**
   * Returns the EndianDescriptor related to SampleDescription.
   * @see quicktime.util.EndianDescriptor
   */
  public static EndianDescriptor getEndianDescriptor() {
    if (ed == null) ed = makeED();
    return ed;
  }

  /**
   * Constructs a new SpriteDescription.
   * @exception quicktime.QTException
   */
  public SpriteDescription() throws QTException {
    // Uses this class's kNativeSize of 28, which hides the base value of 16, so the handle holds
    // the fields at 16 to 27 and the size field reads 28.
    super(kNativeSize, true, 1936749172 /* 'sprt' */);
  }

  /**
   * Wraps an existing native handle with no owner and without taking ownership.
   */
  private SpriteDescription(int nativeSpriteDescription) {
    super(nativeSpriteDescription, null, false);
  }

  public Object clone() {
    // Wraps the handle from makeAndCopyHandle through the private constructor, so the clone is
    // still a SpriteDescription.
    return new SpriteDescription(makeAndCopyHandle());
  }

  public void setVersion(int version) {
    setIntAt(16, version);
  }

  public int getVersion() {
    return getIntAt(16);
  }

  public void setDecompressorType(int decompressorType) {
    setIntAt(20, decompressorType);
  }

  public int getDecompressorType() {
    return getIntAt(20);
  }

  public void setSampleFlags(int sampleFlags) {
    setIntAt(24, sampleFlags);
  }

  public int getSampleFlags() {
    return getIntAt(24);
  }
}
