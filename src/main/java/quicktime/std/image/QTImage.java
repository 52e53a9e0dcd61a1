/*
 * Pairs an image description with the handle of compressed bytes it describes. Both are set once
 * at construction and handed back as they are.
 */
package quicktime.std.image;

import quicktime.util.QTHandle;

/** A compressed image: its description and its data. */
public final class QTImage {
  private final ImageDescription description;
  private final QTHandle data;

  QTImage(ImageDescription description, QTHandle data) {
    this.description = description;
    this.data = data;
  }

  public ImageDescription getDescription() { return description; }
  public QTHandle getData() { return data; }
}
