package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.QTPointerRef;

/**
* Wrapper class for a SampleReference.
*/
public final class SampleReference extends QTPointerRef {
  private static boolean apriori = QTSession.apriori();
  
  /**
   * Size of the native structure.
   */
  public static final int kNativeSize = 18;
  /**
   * Construct a SampleReference
   * @exception QTException
   */
  public SampleReference() throws QTException {
    // Layout: ints at 0, 4, 8 and 12 and a short at 16, giving 4 × 4 + 2 = 18 bytes.
    super(kNativeSize, true);
  }

  /**
   * Construct a SampleReference
   * @param dataOffset offset of the first sample in sample reference (bytes)
   * @param dataSize size of sample in bytes. If equal to zero, this is the size of every sample represented by this entry
   * @param durationPerSample duration of each sample represented, in Media's time coordinate system
   * @param numberOfSamples number of samples represented by this entry
   * @param flags flags
   * @exception QTException
   */
  public SampleReference(int dataOffset, int dataSize, int durationPerSample,
			 int numberOfSamples, int flags) throws QTException {
    // The block has to be allocated before the setters write into it.
    this();
    setDataOffset(dataOffset);
    setDataSize(dataSize);
    setDurationPerSample(durationPerSample);
    setNumberOfSamples(numberOfSamples);
    setFlags(flags);
  }
  
  /**
   * Get the offset of the first sample in sample reference (i.e. all samples denoted by this reference).
   * @return offset in bytes
   */
  public int getDataOffset() {
    return getIntAt(0);
  }
  
  /**
   * Set the offset of the first sample in sample reference (i.e. all samples denoted by this reference).
   * @param offset in bytes
   */
  public void setDataOffset(int offset) {
    setIntAt(0, offset);
  }
  

  /**
   * Get the size of sample.
   * @return size of sample in bytes. If equal to zero, this is the size of every sample represented by this entry
   */
  public int getDataSize() {
    return getIntAt(4);
  }
  
  /**
   * Set the size of sample.
   * @param ds size of sample in bytes. If equal to zero, this is the size of every sample represented by this entry
   */
  public void setDataSize(int ds) {
    setIntAt(4, ds);
  }
  
  /**
   * Get the duration of each sample.
   * @return duration per sample represented in media's time coordinate system
   */
  public int getDurationPerSample() {
    return getIntAt(8);
  }
  
  /**
   * Set the duration of each sample.
   * @param dps duration per sample represented in media's time coordinate system
   */
  public void setDurationPerSample(int dps) {
    setIntAt(8, dps);
  }
  
  /**
   * Get the number of samples.
   * @return number of samples represented by this entry
   */
  public int getNumberOfSamples() {
    return getIntAt(12);
  }
  
  /**
   * Set the number of samples.
   * @param nos number of samples represented by this entry
   */
  public void setNumberOfSamples(int nos) {
    setIntAt(12, nos);
  }
  
  /**
   * Get the first entry in each chunk of samples.
   * @return 1 means this entry is the first of a new chunk
   */
  public int getFlags() {
    return getShortAt(16);
  }
  
  /**
   * Set the first entry in each chunk of samples.
   * @param flags 1 means this entry is the first of a new chunk
   */
  public void setFlags(int flags) {
    // Only the low 16 bits of flags are stored.
    setShortAt(16, (short) flags);
  }
}
