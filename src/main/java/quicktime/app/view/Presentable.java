/*
 * Declares what a drawable QuickTime item offers its container: calls when it is added to or
 * removed from one, the QDGraphics it draws into, its initial and original sizes, display bounds,
 * location, matrix and clip, a redraw of an invalidated region, and whether it is a single frame.
 */
package quicktime.app.view;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.qd.QDDimension;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.image.Matrix;

/** Something that draws itself into a QDGraphics within its display bounds. */
public interface Presentable {
	void addedTo(Object o);

	void removedFrom(Object o);

	QDGraphics getGWorld() throws QTException;

	void setGWorld(QDGraphics gworld) throws QTException;

	Dimension getInitialSize() throws QTException;

	QDDimension getOriginalSize() throws QTException;

	QDRect getDisplayBounds() throws QTException;

	void setDisplayBounds(QDRect r) throws QTException;

	void setLocation(int x, int y) throws QTException;

	Matrix getMatrix() throws QTException;

	void setMatrix(Matrix m) throws QTException;

	Region getClip() throws QTException;

	void setClip(Region r) throws QTException;

	void redraw(Region invalRgn) throws QTException;

	boolean isSingleFrame();
}
