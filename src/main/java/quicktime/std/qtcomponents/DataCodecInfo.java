/*
 * Holds two public integers, a destination size and a slop value, filled by a constructor callable
 * only within this package.
 */
package quicktime.std.qtcomponents;

public class DataCodecInfo {
  public int actualDstSize;
  public int decompressSlop;
  
	DataCodecInfo(int actualDstSize, int decompressSlop) {
	  this.actualDstSize = actualDstSize;
	  this.decompressSlop = decompressSlop;
	}
}
