package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;

/**
* Wrapper class for an SoundDescription.
*/
public final class SoundDescription extends SampleDescription {
  private static boolean apriori = QTSession.apriori();
  
  /**
   * Size of the native structure.
   */
  public static final int kNativeSize = 36;
  
  /**
   * Creates the endian information
   */
  protected static EndianDescriptor makeED() {
    // Adds the sound fields after the 16-byte base header, at the offsets the accessors use:
    // shorts at 16 and 18, int vendor at 20, four shorts from 24 to 30, and the rate at 32. This
    // ends at 36, which is kNativeSize.
    EndianDescriptor sD = SampleDescription.makeED();
    sD.addFlipSpec(new EndianFlipSpec(16, 2, 2));
    sD.addFlipSpec(new EndianFlipSpec(20, 4, 1));
    sD.addFlipSpec(new EndianFlipSpec(24, 2, 4));
    sD.addFlipSpec(new EndianFlipSpec(32, 4, 1));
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
    // This cache is separate from SampleDescription's, so each class keeps its own layout.
    if (ed == null) {
      ed = makeED();
    }
    return ed;
  }

  /**
   * Constructs a new SoundDescription.
   * @param dataFormat Data format of the sound of type QTDataFormat.
   * @exception quicktime.QTException
   */
  public SoundDescription(int dataFormat) throws QTException {
    // kNativeSize here is 36, which hides the base class's 16, so the whole sound record is
    // allocated.
    super(kNativeSize, true, dataFormat);
  }

  private SoundDescription(int nativeSoundDescription, Object owner) {
    // Wraps an existing handle with no owner and without owning it.
    super(nativeSoundDescription, null, false);
  }

  public Object clone() {
    // Overrides clone so the copy stays a SoundDescription.
    return new SoundDescription(makeAndCopyHandle(), null);
  }
  
  /**
   * Sets the version of the sound descriptor. The version of the sound descriptor
   * determines how sample tables list sample durations.
   * @param version Version of sound descriptor.
   */
  public void setVersion(int version) {
    setShortAt(16, (short) version);
  }

  /**
   * Gets the version of the sound descriptor.
   * @return Version of the sound descriptor.
   */
  public int getVersion() {
    return getShortAt(16);
  }

  /**
   * Sets the revision level of the sound descriptor.
   * @param revLevel Revision level of the sound descriptor.
   */
  public void setRevLevel(int revLevel) {
    setShortAt(18, (short) revLevel);
  }

  /**
   * Gets the revision level of the sound descriptor.
   * @return the revision level of the sound descriptor.
   */
  public int getRevLevel() {
    return getShortAt(18);
  }

  /**
   * Sets the vendor of the sound descriptor.
   * @param vendor Vendor ID (four char as int).
   */
  public void setVendor(int vendor) {
    setIntAt(20, vendor);
  }

  /**
   * Gets the vendor of the sound descriptor.
   * @return The vendor of the sound descriptor.
   */
  public int getVendor() {
    return getIntAt(20);
  }

  /**
   * Sets the number of channels in the sound sample.
  * @param nChannels The number of channels in the sound.
  */
  public void setNumberOfChannels(int nChannels) {
    // Same field as setNumChannels: both names write the short at 24.
    setNumChannels(nChannels);
  }

  /**
   * Gets the number of channels in the sound sample.
   * @return The number of channels in the sound.
   */
  public int getNumberOfChannels() {
    return getNumChannels();
  }

  /**
   * Sets the number of channels in the sound sample.
   * @param nChannels The number of channels in the sound.
   */
  public void setNumChannels(int nChannels) {
    // The (short) casts in these setters keep only the low 16 bits.
    setShortAt(24, (short) nChannels);
  }

  /**
   * Gets the number of channels in the sound sample.
   * @return The number of channels in the sound.
   */
  public int getNumChannels() {
    return getShortAt(24);
  }

  /**
   * Sets the sample size in number of bits per sample.
   * @param sampleSizeInBits The number of bits per sample.
   */
  public void setSampleSize(int sampleSizeInBits) {
    setShortAt(26, (short) sampleSizeInBits);
  }

  /**
   * Gets the sample size in number of bits per sample.
   * @return The number of bits per sample.
   */
  public int getSampleSize() {
    return getShortAt(26);
  }

  /**
   * Sets the compression ID.
   * @param compressionID The compression of the sound sample.
   */
  public void setCompressionID(int compressionID) {
    setShortAt(28, (short) compressionID);
  }

  /**
   * Gets the compression ID.
   * @return The compression of the sound sample.
   */
  public int getCompressionID() {
    return getShortAt(28);
  }

  /**
   * Sets the packet size.
   * @param packetSize If the sound sample has not been compressed, then this field is zero.
   * For compressed sound samples, this field contains the number of bytes in a packet.
   */
  public void setPacketSize(int packetSize) {
    setShortAt(30, (short) packetSize);
  }

  /**
   * Gets the packet size.
   * @return packetSize If the sound sample has not been compressed, then this field is zero for compressed sound samples, this field contains the number of bytes in a packet.
   */
  public int getPacketSize() {
    return getShortAt(30);
  }

  /**
   * Sets the rate of the sound sample in Hz.
   * @param sampleRate The rate of the sound sample in Hz (an unsigned fixed-point value.) For example,
   * to store 44.1 Khz, enter 44100.0f here.
   */
  public void setSampleRate(float sampleRate) {
    // Stored as unsigned 16.16 fixed point. 44100 Hz becomes 44100 × 65536 = 2890137600, which is
    // above Integer.MAX_VALUE, so the raw int at 32 reads as negative and has to go through
    // UFix2X.
    setIntAt(32, QTUtils.X2UFix(sampleRate));
  }

  /**
   * Gets the rate of the sound sample in Hz.
   * @return The rate of the sound sample in Hz.
   */
  public float getSampleRate() {
    return QTUtils.UFix2X(getIntAt(32));
  }

  /**
   * Gets the rate of the sound sample in Hz.
   * @return The rate of the sound sample in Hz as a rounded integer.
   */
  public int getSampleRateRounded() {
    // Adding 0.5 before truncating rounds half up for the non-negative rates stored here: 22254.55
    // gives 22255.
    return (int) (QTUtils.UFix2X(getIntAt(32)) + 0.5);
  } 
  
  public String toString() {
    return getClass().getName()+ "[format=" + QTUtils.fromOSType(getDataFormat()) +
      ",numChannels=" + getNumberOfChannels() +
      ",sampleSize=" + getSampleSize() +
      ",sampleRate=" + getSampleRate() + "]";
  }
  
  public void addExtension(QTHandleRef locator, int infoType) throws QTException {
    // A failing native status is turned into an exception by checkError.
    StdQTException.checkError(AddSoundDescriptionExtension(_ID(), QTObject.ID(locator), infoType));
  }
  
  public void removeExtension(int infoType) throws QTException {
    StdQTException.checkError(RemoveSoundDescriptionExtension(_ID(), infoType));
  }
  
  public QTHandle getExtension(int infoType) throws QTException {
        return QTHandle.fromSoundDescription(this, infoType);
  }
  
  private static native short AddSoundDescriptionExtension(int desc, int ext, int infoType);

  private static native short RemoveSoundDescriptionExtension(int desc, int infoType);
}
