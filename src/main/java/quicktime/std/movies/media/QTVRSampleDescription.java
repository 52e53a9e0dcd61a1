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
  protected static EndianDescriptor makeED() {
    EndianDescriptor ed = SampleDescription.makeED();
    ed.addFlipSpec(new EndianFlipSpec(16, 4, 1));
    return ed;
  }
  public static EndianDescriptor getEndianDescriptor() {
    if (ed == null) ed = makeED();
    return ed;
  }
  
  private static int allocate(AtomContainer theWorld) {
    return 16 + theWorld.getSize();
  }

  public QTVRSampleDescription(AtomContainer theWorld) throws QTException {
    super(allocate(theWorld), true, 1903457906);
    copyFromArray(16, theWorld.getBytes(), 0, theWorld.getSize());
  }

  public QTVRSampleDescription() throws QTException {
    super(16, true, 1903457906);
  }
  
  public void setVRWorld(AtomContainer theWorld) throws QTException {
    int size = 16 + theWorld.getSize();
    setSize(size);
    copyFromArray(16,
		  theWorld.getBytes(), 0, theWorld.getSize());
    setIntAt(0, size);
  }

  public AtomContainer getVRWorld() throws QTException {
    int size = getSize() - 16;
    QTHandle h = new QTHandle(size, false);
    h.copyFromArray(0, getBytes(),
		    16,
		    size);
    return AtomContainer.fromQTHandle(h);
  }
}
