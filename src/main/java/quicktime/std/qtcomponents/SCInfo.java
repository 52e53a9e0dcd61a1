package quicktime.std.qtcomponents;

import quicktime.util.QTHandleRef;

/** A frame compressed by SCCompressSequenceFrame: its data (owned by the sequence), size and notSyncFlag. */
public final class SCInfo {
  private final QTHandleRef data;
  private final int dataSize;
  private final short notSyncFlag;

  /**
   * Stores the values as given. data still belongs to the sequence, and nothing here disposes it.
   */
  public SCInfo(QTHandleRef data, int dataSize, short notSyncFlag) {
    this.data = data;
    this.dataSize = dataSize;
    this.notSyncFlag = notSyncFlag;
  }

  public QTHandleRef getData() { return data; }
  public int getDataSize() { return dataSize; }
  /** Non-zero when the frame is not a key (sync) frame. */
  public short getNotSyncFlag() { return notSyncFlag; }
}
