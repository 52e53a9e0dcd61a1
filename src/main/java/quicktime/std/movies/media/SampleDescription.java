package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;

/**
* Wrapper class for a SampleDescription.
*/
public class SampleDescription extends QTHandleRef implements Cloneable {
  
  /**
   * Size of the native structure.
   */
  public static final int kNativeSize = 16;
  
  /**
   * Creates the endian information
   */
  protected static EndianDescriptor makeED() {
    // Offsets follow the accessors below: int size at 0, int format at 4, short data reference
    // index at 14, all within the 16 bytes of kNativeSize.
    EndianDescriptor sD = new EndianDescriptor(0);
    sD.addFlipSpec(new EndianFlipSpec(0, 4, 3));
    sD.addFlipSpec(new EndianFlipSpec(12, 2, 2));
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
    // Built on first call and cached. makeED and this method are static, so subclasses hide them
    // rather than override them. A subclass layout is used only when that subclass is named.
    if (ed == null) ed = makeED();
    return ed;
  }
  
  /**
   * Create a SampleDescription from a MovieImporter.
   * Return a sample description for the movie importer's MovieImporter::dataRef
   * @param mI MovieImporter for which the SampleDescription is requested
   * @exception StdQTException
   * @see quicktime.std.qtcomponents.MovieImporter
   */
  public static SampleDescription fromMovieImporter(MovieImporter mI) throws StdQTException {
    // One-element out-parameters for the handle and the data reference index. The index is not
    // kept.
    int sdH[] = new int[1];
    int dRI[] = new int[1];
    StdQTException.checkError(
      MovieImportGetSampleDescription(QTObject.ID(mI), sdH, dRI));
    // The importer is recorded as owner and the description does not own the handle.
    return new SampleDescription(sdH[0], mI, false);
  }

  /**
   * Create a new SampleDescription
   * @param dataFormat Format of the sample as four character code
   * @exception QTException
   */
  public SampleDescription(int dataFormat) throws QTException {
    this(kNativeSize, true, dataFormat);
  }

  /**
   * Constructs a SampleDescription from its native counterpart.
   * @param nativeHandle Handle to the native SampleDescription
   * @param owner The owner of <tt>nativeHandle</tt>
   * @param ownsHandle Boolean flag. If true, the <tt>SampleDescription</tt> owns
   * the <tt>nativeHandle</tt>.
   * @see quicktime.util.QTHandleRef
   */
  protected SampleDescription(int nativeHandle, Object owner, boolean ownsHandle) {
    super(nativeHandle, owner, ownsHandle);
  }

  /**
   * Constructs a SampleDesription of given size and format
   * @param size (byte) size of the sample descriptor
   * @param shouldDispose ignored
   * @param dataFormat Format of the sample as four character code
   * @exception QTException
   */
  protected SampleDescription(int size, boolean shouldDispose, int dataFormat) throws QTException {
    // shouldDispose is never consulted; true is always passed up.
    super(size, true);
    // Record the size in the header so getSize agrees with the allocation.
    setIntAt(0, size);
    setDataFormat(dataFormat);
  }

  /**
   * Returns the size of sample descriptor
   * @return size (byte) size of the sample descriptor
   */
  public int getSize() {
    // Reads the size stored in the header, which the constructors and setSize keep in step with
    // the handle.
    return getIntAt(0);
  }

  /**
   * Extends the size of the sample descriptor to <tt>size</tt>.
   * @param size New size
   * @exception StdQTException
   */
  public void setSize(int size) throws StdQTException {
    // Unlocked so the resize is free to move the block. The earlier lock state is restored
    // afterwards.
    boolean isLocked = isLocked();
    unlock();
    SetHandleSize(_ID(), size);
    // Checked before the header is updated, so a failed resize never records the new size.
    StdQTException.checkError(
      MemError());
    setIntAt(0, size);
    if (isLocked) lock();
  }

  /**
   * Gets the format of the sample as four character code.
   * @return Format id
   */
  public int getDataFormat() {
    return getIntAt(4);
  }

  /**
   * Sets the sample format
   * @param id Four character code
   */
  public void setDataFormat(int id) {
    setIntAt(4, id);
  }

  /**
   * Gets the index of the data reference
   * @return index used to locate relevant data reference information
   */
  public int getDataRefIndex() {
    return getShortAt(14);
  }

  /**
   * Sets the index of the data reference
   * @param id index used to locate relevant data reference information
   */
  public void setDataRefIndex(int id) {
    // Only the low 16 bits are kept: 70000 is stored as 70000 - 65536 = 4464.
    setShortAt(14, (short) id);
  }

  public Object clone() {
    // The copy is always a plain SampleDescription, with no owner and not owning its handle. This
    // holds even on a subclass that does not override clone.
    return new SampleDescription(makeAndCopyHandle(), null, false);
  }
  
  public String toString() {
    return getClass().getName()+ "[format=" + QTUtils.fromOSType(getDataFormat()) + "]";
  }

  
  /* native methods */
  private static native int MovieImportGetSampleDescription(int mi, int sdH[], int dRI[]);
  
  private static native short MemError();
  
  private static native void SetHandleSize(int han, int si);
}
