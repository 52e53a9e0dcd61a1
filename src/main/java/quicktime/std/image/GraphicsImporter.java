package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.jdirect.QTNative;
import quicktime.qd.GDevice;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.media.DataRef;
import quicktime.util.EncodedImage;

/**
 * A graphics importer component ('grip'): it reads an image file or data reference and draws the
 * image into its GWorld within its bounds, through its matrix, clip and graphics mode.
 */
public final class GraphicsImporter extends Component {
	private static boolean apriori = QTSession.apriori();

	/** The importer for the image in the file, chosen by the file's format. */
	public GraphicsImporter(QTFile imageFile) throws QTException {
		// Null owner, as with the other component constructors.
		super(forFile(imageFile), null);
	}

	/** The importer for the image the data reference refers to. */
	public GraphicsImporter(DataRef dataRef) throws QTException {
		super(forDataRef(dataRef), null);
	}

	private static int forFile(QTFile f) throws QTException {
		int[] gi = { 0 };
		// The lookup runs under the lock shared with the other global-state calls.
		synchronized (QTNative.globalsLock) {
			// gi[0] is returned only when checkError passes, so a failed lookup never wraps a zero
			// id.
			StdQTException.checkError(GetGraphicsImporterForFile(f.getFSSpec(false, 1024), gi));
		}
		return gi[0];
	}

	private static int forDataRef(DataRef ref) throws QTException {
		int[] gi = { 0 };
		synchronized (QTNative.globalsLock) {
			// The data reference's type is passed with its id so that the importer can resolve it.
			StdQTException.checkError(GetGraphicsImporterForDataRef(QTObject.ID(ref), ref.getType(), gi));
		}
		return gi[0];
	}

	/** The image's own bounds, read from its header. */
	public QDRect getNaturalBounds() throws StdQTException {
		// The importer writes the rectangle into this new record in place.
		QDRect r = new QDRect();
		StdQTException.checkError(GraphicsImportGetNaturalBounds(_ID(), r.getRect()));
		return r;
	}

	/** Where the image is drawn in its GWorld. */
	public QDRect getBoundsRect() throws StdQTException {
		QDRect r = new QDRect();
		StdQTException.checkError(GraphicsImportGetBoundsRect(_ID(), r.getRect()));
		return r;
	}

	/** Draws the image within r (this sets the matrix that maps the natural bounds onto r). */
	public void setBoundsRect(QDRect r) throws StdQTException {
		// Per the comment above, this also changes the matrix, so a later getMatrix shows the
		// mapping onto r.
		StdQTException.checkError(GraphicsImportSetBoundsRect(_ID(), r.getRect()));
	}

	public Matrix getMatrix() throws StdQTException {
		Matrix m = new Matrix();
		// The importer fills the new matrix's bytes in place, overwriting its identity values.
		StdQTException.checkError(GraphicsImportGetMatrix(_ID(), m.getBytes()));
		return m;
	}

	public void setMatrix(Matrix m) throws StdQTException {
		StdQTException.checkError(GraphicsImportSetMatrix(_ID(), m.getBytes()));
	}

	/** A copy of the clip region, or null if the image is not clipped. */
	public Region getClip() throws StdQTException {
		int[] rgn = { 0 };
		StdQTException.checkError(GraphicsImportGetClip(_ID(), rgn));
		// A zero region id comes back as null.
		return Region.fromGraphicsImporter(rgn[0]);
	}

	/** Clips the drawing to (a copy of) the region; null removes the clip. */
	public void setClip(Region clip) throws StdQTException {
		StdQTException.checkError(GraphicsImportSetClip(_ID(), QTObject.ID(clip)));
	}

	public GraphicsMode getGraphicsMode() throws StdQTException {
		int[] mode = { 0 };
		// Six bytes hold an RGBColor: three 16-bit components.
		byte[] opColor = new byte[6];
		StdQTException.checkError(GraphicsImportGetGraphicsMode(_ID(), mode, opColor));
		// A new GraphicsMode is built on every call.
		return new GraphicsMode(mode[0], QDColor.fromArray(opColor, 6));
	}

	public void setGraphicsMode(GraphicsMode mode) throws StdQTException {
		// A mode with a null colour throws NullPointerException here, before any importer call.
		StdQTException.checkError(GraphicsImportSetGraphicsMode(_ID(), mode.getMode(), mode.getColor().getRGBColor()));
	}

	public QDGraphics getGWorld() throws StdQTException {
		return QDGraphics.fromGraphicsImporter(this);
	}

	public void setGWorld(QDGraphics port, GDevice gdh) throws StdQTException {
		// Setting the GWorld changes global drawing state, so it runs under the global lock.
		synchronized (QTNative.globalsLock) {
			StdQTException.checkError(GraphicsImportSetGWorld(_ID(), QTObject.ID(port), QTObject.ID(gdh)));
		}
	}

	public void draw() throws StdQTException {
		// Drawing uses the global graphics state, so it is done under the same lock.
		synchronized (QTNative.globalsLock) {
			StdQTException.checkError(GraphicsImportDraw(_ID()));
		}
	}

	/** The description of the image: its format, size and depth. */
	public ImageDescription getImageDescription() throws StdQTException {
		int[] desc = { 0 };
		StdQTException.checkError(GraphicsImportGetImageDescription(_ID(), desc));
		// Wraps the returned description handle with a null owner.
		return new ImageDescription(desc[0], null);
	}

	/** Where the image's data starts in its file or data reference. */
	public int getDataOffset() throws StdQTException {
		// Both values are fetched on every call, so getDataOffset and getDataSize each make a full
		// call.
		int[] offset = { 0 }, size = { 0 };
		StdQTException.checkError(GraphicsImportGetDataOffsetAndSize(_ID(), offset, size));
		return offset[0];
	}

	public int getDataSize() throws StdQTException {
		int[] offset = { 0 }, size = { 0 };
		StdQTException.checkError(GraphicsImportGetDataOffsetAndSize(_ID(), offset, size));
		return size[0];
	}

	/** Reads size bytes of the image's data from offset into the buffer. */
	public void readData(EncodedImage data, int offset, int size) throws StdQTException {
		// The cast throws ClassCastException if the EncodedImage given is not a QTObject.
		StdQTException.checkError(GraphicsImportReadData(_ID(), QTObject.ID((QTObject) data), offset, size));
	}

	private static native int GetGraphicsImporterForFile(byte[] fsSpec, int[] gi);
	private static native int GetGraphicsImporterForDataRef(int dataRef, int dataRefType, int[] gi);
	private static native int GraphicsImportGetNaturalBounds(int gi, byte[] rect);
	private static native int GraphicsImportGetBoundsRect(int gi, byte[] rect);
	private static native int GraphicsImportSetBoundsRect(int gi, byte[] rect);
	private static native int GraphicsImportGetMatrix(int gi, byte[] matrix);
	private static native int GraphicsImportSetMatrix(int gi, byte[] matrix);
	private static native int GraphicsImportGetClip(int gi, int[] rgn);
	private static native int GraphicsImportSetClip(int gi, int rgn);
	private static native int GraphicsImportGetGraphicsMode(int gi, int[] mode, byte[] opColor);
	private static native int GraphicsImportSetGraphicsMode(int gi, int mode, byte[] opColor);
	private static native int GraphicsImportSetGWorld(int gi, int port, int gdh);
	private static native int GraphicsImportDraw(int gi);
	private static native int GraphicsImportGetImageDescription(int gi, int[] desc);
	private static native int GraphicsImportGetDataOffsetAndSize(int gi, int[] offset, int[] size);
	private static native int GraphicsImportReadData(int gi, int data, int offset, int size);
}
