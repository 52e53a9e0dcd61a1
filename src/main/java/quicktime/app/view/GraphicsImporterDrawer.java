/*
 * Presents a single still image through a GraphicsImporter, which is either passed in or built
 * from a file or a data reference. Almost every method hands its work straight to that importer.
 * The ones with their own logic are clip-limited drawing, reading the stored encoded image bytes,
 * and moving the display bounds.
 */
package quicktime.app.view;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDDimension;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.std.movies.media.DataRef;
import quicktime.util.EncodedImage;
import quicktime.util.RawEncodedImage;

public class GraphicsImporterDrawer implements Presentable
{
  private GraphicsImporter mGraphicsImporter;
  
  public GraphicsImporterDrawer(GraphicsImporter graphicsImporter)
  {     
    this.mGraphicsImporter = graphicsImporter;
  }
  public GraphicsImporterDrawer(QTFile file) throws QTException
  {
    this.mGraphicsImporter = new GraphicsImporter(file);
  }  
  public GraphicsImporterDrawer(DataRef dataRef) throws QTException
  {
    this.mGraphicsImporter = new GraphicsImporter(dataRef);
  }  

  public GraphicsImporter getImporter()
  {
    return mGraphicsImporter;
  }
  public Region getClip() throws QTException
  {
    return mGraphicsImporter.getClip();
  }
  public void setClip(Region region) throws StdQTException
  {
    mGraphicsImporter.setClip(region);
  }
  public ImageDescription getDescription() throws StdQTException {
    // Returns a clone rather than the importer's own description object.
    return (ImageDescription) mGraphicsImporter.getImageDescription().clone();
  }
  public EncodedImage getImage() throws QTException
  {
    // Allocates a RawEncodedImage of exactly the importer's data size and fills it from the
    // importer's data offset. The result holds the stored encoded data of the image.
    int offset = mGraphicsImporter.getDataOffset();
    int byteCount = mGraphicsImporter.getDataSize();
    
    RawEncodedImage dataBuffer = new RawEncodedImage(byteCount, true);
    mGraphicsImporter.readData(dataBuffer, offset, byteCount);
    
    return dataBuffer;
  }
  
  /**
   * Both methods do nothing, because the drawer keeps no state about its container.
   */
  public void addedTo(Object o) {}
  
  public void removedFrom(Object o) {}
  
  public QDGraphics getGWorld() throws StdQTException
  {
    return mGraphicsImporter.getGWorld();
  }
  public void setGWorld(QDGraphics gworld) throws StdQTException
  {
    mGraphicsImporter.setGWorld(gworld, null);
  }
  public Dimension getInitialSize() throws QTException
  {
    // Both size getters read the importer's natural bounds. For example, natural bounds of 640x480
    // give Dimension(640, 480) here and the same values as a QDDimension below.
    QDRect bounds = mGraphicsImporter.getNaturalBounds();

    return new Dimension(bounds.getWidth(), bounds.getHeight());
  }

  public QDDimension getOriginalSize() throws QTException  
  {
    QDRect bounds = mGraphicsImporter.getNaturalBounds();

    return new QDDimension(bounds.getWidth(), bounds.getHeight());
  }

  public Matrix getMatrix() throws StdQTException
  {
    return mGraphicsImporter.getMatrix();
  }
  public void setMatrix(Matrix m) throws QTException
  {
    mGraphicsImporter.setMatrix(m);
  }
  public void setDisplayBounds(QDRect r) throws StdQTException {
    mGraphicsImporter.setBoundsRect(r);
  }
  public void setLocation(int x, int y) throws QTException {
    // Reads the current display bounds, replaces only x and y, and writes the rectangle back
    // through setDisplayBounds.
    QDRect bounds = getDisplayBounds();
    bounds.setX(x);
    bounds.setY(y);
    setDisplayBounds(bounds);
  }
  public QDRect getDisplayBounds() throws StdQTException
  {
    return mGraphicsImporter.getBoundsRect();
  }
  
  /**
   * With a region, the clip is swapped in for one draw and then restored. The method is
   * synchronized, so two concurrent redraws cannot interleave their clip swaps and leave the wrong
   * clip in place.
   */
  public synchronized final void redraw(Region invalRgn) throws QTException
  {
    if (invalRgn != null) {
      Region clip = mGraphicsImporter.getClip();
      mGraphicsImporter.setClip(invalRgn);
      mGraphicsImporter.draw();
      mGraphicsImporter.setClip(clip);
    } else {
      mGraphicsImporter.draw();
    }
  }

  public boolean isSingleFrame()
  {
    // Always true, because an importer presents one still image.
    return true;
  }
  
  public GraphicsMode getGraphicsMode() throws StdQTException
  {
    return mGraphicsImporter.getGraphicsMode();
  }
  public void setGraphicsMode(GraphicsMode gm) throws StdQTException
  {
    mGraphicsImporter.setGraphicsMode(gm);
  }
  
  public String toString()
  {
    return getClass().getName()+"["+mGraphicsImporter+"]";
  }
}
