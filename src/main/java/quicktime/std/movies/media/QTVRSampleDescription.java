/*
 * A sample description whose bytes after the 16-byte base header hold a serialized AtomContainer.
 * The constructors and setVRWorld copy the container in at offset kNativeSize, and the size field
 * at offset 0 is kept as header plus container size. getVRWorld copies those bytes back out into a
 * new handle.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.movies.AtomContainer;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;
import quicktime.util.QTHandle;

public final class QTVRSampleDescription extends SampleDescription {
  private static boolean apriori = QTSession.apriori();
  
  private static EndianDescriptor ed;
  /**
   * Static, so it hides rather than overrides SampleDescription.makeED; the getEndianDescriptor in
   * this class calls this version.
   */
  protected static EndianDescriptor makeED() {
    EndianDescriptor ed = SampleDescription.makeED();
    ed.addFlipSpec(new EndianFlipSpec(16, 4, 1));
    return ed;
  }
  public static EndianDescriptor getEndianDescriptor() {
    // Built lazily and cached in this class's own field, separate from the base class cache.
    if (ed == null) ed = makeED();
    return ed;
  }
  
  private static int allocate(AtomContainer theWorld) {
    // For example, a 40-byte container gives 16 + 40 = 56 bytes.
    return kNativeSize + theWorld.getSize();
  }

  public QTVRSampleDescription(AtomContainer theWorld) throws QTException {
    super(allocate(theWorld), true, 1903457906 /* 'qtvr' */);
    copyFromArray(kNativeSize, theWorld.getBytes(), 0, theWorld.getSize());
  }

  public QTVRSampleDescription() throws QTException {
    super(kNativeSize, true, 1903457906 /* 'qtvr' */);
  }
  
  public void setVRWorld(AtomContainer theWorld) throws QTException {
    int size = kNativeSize + theWorld.getSize();
    setSize(size);
    copyFromArray(kNativeSize,
		  theWorld.getBytes(), 0, theWorld.getSize());
    setIntAt(0, size);
  }

  public AtomContainer getVRWorld() throws QTException {
    // The world length comes from the stored size field: a 56-byte description yields 40.
    int size = getSize() - kNativeSize;
    QTHandle h = new QTHandle(size, false);
    h.copyFromArray(0, getBytes(),
		    kNativeSize,
		    size);
    return AtomContainer.fromQTHandle(h);
  }
}
