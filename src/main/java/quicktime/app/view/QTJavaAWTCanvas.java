/*
 * Shows a QuickTime movie, movie controller, still image or sequence-grabber video channel inside
 * an AWT Canvas. Drawing and the binding of the native graphics world are handed to an
 * AWTCanvasHelper, while the canvas keeps its own minimum, maximum, initial and preferred sizes
 * and clamps every bounds change to them. Each constructor runs the private no-argument
 * constructor first, so the helper and the default limits exist before a source is attached.
 * addNotify gets the NativeGraphics context and registers the canvas with QTSession. removeNotify
 * undoes this, and until then getPort falls back to QDGraphics.scratch.
 */
package quicktime.app.view;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentListener;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.QTUnknownOSException;
import quicktime.jdirect.QTNative;
import quicktime.qd.NativeGraphics;
import quicktime.qd.NativeGraphicsException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.sg.SGChannel;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**
 * QTJavaAWTCanvas is an implementation of the QTComponent interface for the
 * Java AWT Canvas.
 */
class QTJavaAWTCanvas extends Canvas implements QTComponent {
    /**
     * Set only by the static initializer from the running JDK version string.
     */
    private static boolean MRJWorkaroundFlag = false; // if platform JDK version
                                                      // is 1.1.7 or less

    private static final boolean debug = false;
    /**
     * Counter behind numCanvas; each construction takes the current value and increments it, and
     * toString shows that number.
     */
    private static int canvasCount;
    transient int numCanvas;

    private transient Vector /* MovieController */mControllers;
    private AWTCanvasHelper qtcHelper;

    public QTJavaAWTCanvas(SGVideoChannel channel) throws QTException {
        // Must run first, because setSGChannel passes getMinimumSize and getMaximumSize, which
        // read limits set there, and uses qtcHelper.
        this();
        this.channel = channel;
        setSGChannel(channel);
    }

    QTJavaAWTCanvas(Movie movie) throws QTException {
        this();
        setMovie(movie);
    }

    QTJavaAWTCanvas(GraphicsImporter gi) throws QTException {
        this();
        setImage(gi);
    }

    QTJavaAWTCanvas(MovieController mc) throws QTException {
        this();
        setMovieController(mc);
    }

    // Construct a QTJavaAWTCanvas with no Movie or MovieController or
    // graphicsImporter
    private QTJavaAWTCanvas() {
        // Default limits accept any size from 1 up to Integer.MAX_VALUE until the application or a
        // source's bounds narrow them.
        initialWidth = 1;
        initialHeight = 1;
        minWidth = 1;
        minHeight = 1;
        maxWidth = Integer.MAX_VALUE;
        maxHeight = Integer.MAX_VALUE;
        numCanvas = canvasCount++;
        qtcHelper = new AWTCanvasHelper(this);
    }

    private boolean doRedrawForQTPlayer = false;
    transient int initialWidth;
    transient int initialHeight;
    int currentX;
    int currentY;
    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private int maxHeight;
    private transient int prefWidth;

    private transient int prefHeight;
    int currentWidth;
    int currentHeight;

    /**
     * Null until addNotify obtains the native context, and set back to null by removeNotify.
     */
    transient NativeGraphics ng = null;
    private transient long msecs = 0;
    /**
     * setBounds ORs every size change into this flag for movies, so once true it stays true across
     * later setBounds calls.
     */
    transient boolean deferResize = false;
    /**
     * While true, displayChanged and setInitialWidthAndHeight leave prefWidth and prefHeight
     * untouched.
     */
    private transient boolean appHasSetPreferredSize = false;
    boolean isWin = QTSession.isCurrentOS(2);
    private boolean addDone = false;
    /**
     * Set by addNotify when not isWin so that update repaints later instead of repainting
     * immediately.
     */
    boolean deferRedraw = false;

    Movie movie;
    MovieController movieController;
    GraphicsImporter graphicsImporter;
    SequenceGrabber grabber;
    SGChannel channel;
    private boolean moved;

    // Updates the initial size and, unless the application has set one, the
    // preferred size.
    public void displayChanged(int w, int h) {
        // Negative sizes are clamped to zero; for example, w = -5 gives initialWidth 0.
        if (w < 0)
            initialWidth = 0;
        else
            initialWidth = w;
        if (h < 0)
            initialHeight = 0;
        else
            initialHeight = h;
        if (!appHasSetPreferredSize) {
            prefWidth = initialWidth;
            prefHeight = initialHeight;
        }
    }

    public final QDGraphics getPort() throws QTUnknownOSException,
            NativeGraphicsException {
        QDGraphics port = null;
        // The native world is used only while visible and after addNotify; if it is hidden, not
        // yet added, or getGWorld returns null, the scratch world is returned instead.
        if (isVisible()) {
            port = ng != null ? ng.getGWorld() : null;
        }
        if (port == null)
            port = QDGraphics.scratch;
        return port;
    }

    public final Point getNGLocation() throws QTUnknownOSException,
            NativeGraphicsException {
        // qtcHelper is null only after finalize, so the plain AWT location is used then; before
        // addNotify the native location is the origin.
        if (qtcHelper == null) {
            return getLocation();
        }
        return (ng != null ? ng.getLocation() : new Point(0, 0));
    }

    public final NativeGraphics getNativeGraphics() {
        return ng;
    }

    public final QDPoint translatePoint(int x, int y)
            throws QTUnknownOSException, NativeGraphicsException {
        Point loc = getNGLocation();
        // Offsets by the native location; with a location of (10,20), translatePoint(5,5) gives
        // (15,25).
        return new QDPoint(x + loc.x, y + loc.y);
    }

    public Movie getMovie() {
        return movie;
    }

    public MovieController getMovieController() {
        return movieController;
    }

    public GraphicsImporter getImage() {
        return graphicsImporter;
    }

    public synchronized void setMovieController(MovieController mc)
            throws QTException {
        // The controller's movie is pointed at the scratch world before the helper takes over, so
        // it does not draw into a stale port.
        if (mc != null)
            mc.getMovie().setGWorld(QDGraphics.scratch, null);
        qtcHelper.doSetMovieController(mc, mc != null ? mc.getBounds() : null,
                getMinimumSize(), getMaximumSize(), false);
    }

    public synchronized void setMovie(Movie movie) throws QTException {
        qtcHelper.doSetMovie(movie, movie != null ? movie.getBounds() : null,
                getMinimumSize(), getMaximumSize(), false);
    }

    public synchronized void setImage(GraphicsImporter gi) throws QTException {
        qtcHelper.doSetGraphicsImporter(gi,
                gi != null ? gi.getBoundsRect() : null, getMinimumSize(),
                getMaximumSize(), false);
    }

    public synchronized void setSGChannel(SGVideoChannel ch) throws QTException {
        // ch must be non-null; a null channel fails at getSequenceGrabber with a
        // NullPointerException.
        channel = ch;
        grabber = ch.getSequenceGrabber();
        qtcHelper.doSetSequenceGrabber(grabber, grabber != null ? ch
                .getBounds() : null, getMinimumSize(), getMaximumSize(), false);
    }

    void setInitialWidthAndHeight(QDRect modBounds, Dimension minimumSize,
            Dimension maximumSize) {
        // The order matters: the minimum is fixed first, then the maximum is raised to at least
        // the minimum, and then the initial size is clamped between them. For example, bounds of
        // 640x480 with a minimum of 0x0 and a maximum of 320xMAX give an initial size of 320x480.
        initialWidth = modBounds.getWidth();
        initialHeight = modBounds.getHeight();
        if (minimumSize.width < 0)
            minWidth = 0;
        else
            minWidth = minimumSize.width;
        if (minimumSize.height < 0)
            minHeight = 0;
        else
            minHeight = minimumSize.height;
        if (maximumSize.width < minWidth)
            maxWidth = minWidth;
        else
            maxWidth = maximumSize.width;
        if (maximumSize.height < minHeight)
            maxHeight = minHeight;
        else
            maxHeight = maximumSize.height;
        if (initialWidth < minWidth)
            initialWidth = minWidth;
        else if (initialWidth > maxWidth)
            initialWidth = maxWidth;
        if (initialHeight < minHeight)
            initialHeight = minHeight;
        else if (initialHeight > maxHeight)
            initialHeight = maxHeight;
        if (!appHasSetPreferredSize) {
            prefWidth = initialWidth;
            prefHeight = initialHeight;
        }
    }

    final void doParentLayout() {
        Container parent = getParent();
        // With a parent, invalidating and validating lets the layout manager call setBounds, which
        // clamps the size. Without a parent, the current bounds are reapplied straight through
        // super.reshape, which skips the movie bookkeeping in setBounds.
        if (parent != null) {
            invalidate();
            parent.validate();
        } else {
            super.reshape(currentX, currentY, currentWidth, currentHeight);
        }
    }

    public void setMinimumSize(Dimension d) {
        // A null argument resets the minimum to 0x0.
        if (d == null)
            setMinimumSize(0, 0);
        else
            setMinimumSize(d.width, d.height);
    }

    public void setMinimumSize(int w, int h) {
        if (w < 0)
            minWidth = 0;
        else
            minWidth = w;
        if (h < 0)
            minHeight = 0;
        else
            minHeight = h;
        // The current size is not changed here; a relayout runs only when it now falls below the
        // minimum, and the resulting setBounds does the clamping.
        if (currentWidth < minWidth || currentHeight < minHeight) {
            doParentLayout();
        }
    }

    public Dimension getMinimumSize() {
        return new Dimension(minWidth, minHeight);
    }

    public Dimension getBestSize() {
        // Reports the initial size, which is the source's bounds after clamping.
        return new Dimension(initialWidth, initialHeight);
    }

    /**
     * Returns the preferred size of this canvas.
     * 
     * @return the preferred size.
     */
    public Dimension getPreferredSize() {
        return new Dimension(prefWidth, prefHeight);
    }

    /**
     * Set the preferred dimensions of the component so that the layout manager
     * knows the user's suggested size.
     * 
     * @param d
     *            if null, the initial size will be used.
     */
    public void setPreferredSize(Dimension d) {
        if (d == null)
            setPreferredSize(initialWidth, initialHeight);
        else
            setPreferredSize(d.width, d.height);
    }

    public void setPreferredSize(int w, int h) {
        // A negative dimension reverts to the initial size and clears the flag. The height branch
        // runs last and decides the flag, so (100,-1) gives prefWidth 100, prefHeight equal to
        // initialHeight, and the flag false.
        if (w < 0) {
            prefWidth = initialWidth;
            appHasSetPreferredSize = false;
        } else {
            prefWidth = w;
            appHasSetPreferredSize = true;
        }
        if (h < 0) {
            prefHeight = initialHeight;
            appHasSetPreferredSize = false;
        } else {
            prefHeight = h;
            appHasSetPreferredSize = true;
        }
        if (currentWidth != prefWidth || currentHeight != prefHeight) {
            doParentLayout();
        }
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public void setMaximumSize(Dimension d) {
        if (d == null) {
            // A null argument uses the screen size as the maximum.
            Dimension d2 = Toolkit.getDefaultToolkit().getScreenSize();
            setMaximumSize(d2.width, d2.height);
        } else
            setMaximumSize(d.width, d.height);
    }

    public void setMaximumSize(int w, int h) {
        // Negative values become zero; the new maximum is not raised to the minimum here.
        if (w < 0)
            maxWidth = 0;
        else
            maxWidth = w;
        if (h < 0)
            maxHeight = 0;
        else
            maxHeight = h;
        if (currentWidth > maxWidth || currentHeight > maxHeight) {
            doParentLayout();
        }
    }

    public Dimension getMaximumSize() {
        return new Dimension(maxWidth, maxHeight);
    }

    private void setCurrentWidthHeight(int newWidth, int newHeight) {
        // The minimum is checked before the maximum, so if the maximum is below the minimum the
        // minimum wins. With min 1 and max 300, a width of 500 becomes 300.
        if (newWidth < minWidth)
            newWidth = minWidth;
        else if (newWidth > maxWidth)
            newWidth = maxWidth;
        if (newHeight < minHeight)
            newHeight = minHeight;
        else if (newHeight > maxHeight)
            newHeight = maxHeight;
        currentWidth = newWidth;
        currentHeight = newHeight;
    }

    private final void setCurrentXY(int newX, int newY) {
        currentX = newX;
        currentY = newY;
    }

    public void setSize(Dimension d) {
        setSize(d.width, d.height);
    }

    public void setSize(int w, int h) {
        // Keeps the current position and changes only the size.
        setBounds(currentX, currentY, w, h);
    }

    public final void reshape(int x, int y, int w, int h) {
        // The deprecated AWT entry point is routed through setBounds so every path is clamped.
        setBounds(x, y, w, h);
    }

    public final synchronized void setBounds(int x, int y, int w, int h) {
        // Validity is read before the reshape, so doRedrawForQTPlayer reflects the layout state at
        // the time of the call.
        boolean valid = isValid();
        int lastWidth = currentWidth;
        int lastHeight = currentHeight;
        setCurrentWidthHeight(w, h);
        boolean sizeChange = (lastWidth != currentWidth || lastHeight != currentHeight);
        int lastX = currentX;
        int lastY = currentY;
        setCurrentXY(x, y);
        // AWT receives the clamped values, not the requested ones.
        super.reshape(currentX, currentY, currentWidth, currentHeight);

        // Only movies track these flags; deferResize and moved accumulate by OR across calls.
        if (this.movie != null) {
            deferResize = (deferResize || sizeChange);
            if (deferResize) {
                doRedrawForQTPlayer = (!isWin && !valid && isShowing());
            }
            moved = (lastX != currentX || lastY != currentY || moved);
        }
    } // end setBounds

    public void paint(Graphics g) {

        // With an invalid layout or no helper, nothing is drawn; a relayout and another repaint
        // are scheduled instead.
        if (!isValid() || qtcHelper == null) {
            doParentLayout();
            repaint();
            return;
        }

        QDGraphics gw = null;

        Region saveClip = null;

        try {

            // On OS 1 or 4 the port's clip is saved and opened up for drawing, and the finally
            // block restores it even if drawing throws.
            if (QTSession.isCurrentOS(1) || QTSession.isCurrentOS(4)) {
                // save the port's clip and reset it while drawing
                gw = getPort();
                saveClip = gw.getClip();
                gw.clipRect();
            }

            // Only a movie, image or grabber is drawn. The helper's bounds are synced to the
            // current size first; redraw happens when the helper has a real world, or on the
            // scratch world only while showing.
            if (movie != null || graphicsImporter != null || grabber != null) {
                qtcHelper.doSetBounds();
                if (!qtcHelper.getGWorld().equals(QDGraphics.scratch)) {
                    QTUtils.checkFreeMemory();
                    qtcHelper.redraw(null);
                } else if (isShowing()) {
                    QTUtils.checkFreeMemory();
                    qtcHelper.redraw(null);
                }
            }
        } catch (QTException qte) {
            // QTExceptions during painting are swallowed; the finally block still restores the
            // clip.
            return;
        } finally {
            if (gw != null && saveClip != null) {
                gw.setClip(saveClip);
            }
        }
    } // end paint

    private int countRegionErr = 0;
    ComponentListener clientListener;

    // This method is called by default by the AWT
    public void update(Graphics g) {
        // Canvas.update clears the area and calls paint; on OS 4, or when deferRedraw is set,
        // paint runs a second time.
        super.update(g);

        if (QTSession.isCurrentOS(4)) {
            paint(g);
        } else if (deferRedraw) {
            paint(g);
        }
    }

    public synchronized void setVisible(boolean b) {
        super.setVisible(b);
        try {
            // Showing binds the native world and relays out; hiding unbinds it and repaints the
            // parent to cover the vacated area. Failures are wrapped and passed to handleOrThrow
            // with the helper as context.
            if (b) {
                qtcHelper.doSetGWorld(true);
                doParentLayout();
            } else {
                qtcHelper.doSetGWorld(false);
                Container parent = getParent();
                if (parent != null) {
                    parent.repaint();
                }
            }
        } catch (QTException e) {
            QTRuntimeException.handleOrThrow(new QTRuntimeException(e),
                    qtcHelper, "setGWorld");
        }
    }

    // methods to add and remove registered component listeners with this class
    public void addQTClientListener(ComponentListener l) {
        // Listeners are chained through AWTEventMulticaster, so adding or removing null leaves the
        // chain unchanged.
        clientListener = AWTEventMulticaster.add(clientListener, l);
    }

    public void removeQTClientListener(ComponentListener l) {
        clientListener = AWTEventMulticaster.remove(clientListener, l);
    }

    public synchronized void addNotify() {
        super.addNotify();
        // addDone turns repeated calls into no-ops until removeNotify resets it. Setup runs under
        // QTNative.globalsLock: the context is fetched, the helper binds its world according to
        // visibility and is notified, and the canvas registers with QTSession.
        if (!addDone) {
            try {
                synchronized (QTNative.globalsLock) {
                    ng = NativeGraphics.getContext(this);
                    if (movie != null || graphicsImporter != null
                            || grabber != null) {
                        qtcHelper.doSetGWorld(isVisible());
                        qtcHelper.addedTo();
                        if (isVisible()) {
                            // isWin repaints at once; other platforms defer the first redraw to
                            // update through deferRedraw.
                            if (isWin) {
                                repaint();
                            } else {
                                // redraw on the next update instead
                                deferRedraw = true;
                            }
                        }
                    }
                    QTSession.addActiveCanvas(this);
                }
            } catch (QTException qte) {
                // On failure the helper drops its client and addDone stays false, so a later
                // addNotify retries.
                qtcHelper.doRemoveClient();
                throw new QTRuntimeException(qte);
            }
            addDone = true;
        }
    }

    public synchronized void removeNotify() {
        // Native teardown runs only if addNotify completed and the session is still initialized.
        // The finally block always releases ng (on OS 2 through RemoveNewContext), clears addDone
        // and calls super.removeNotify, even when teardown throws.
        synchronized (QTSession.terminationLock()) {
            if (addDone && QTSession.isInitialized()) {
                try {
                    qtcHelper.doSetGWorld(false);
                    qtcHelper.removedFrom();
                    QTSession.removeActiveCanvas(this);
                } catch (QTException qte) {
                    qtcHelper.doRemoveClient();
                    throw new QTRuntimeException(qte);
                } finally {
                    if (QTSession.isCurrentOS(2)
                            && ng != null)
                        synchronized (QTNative.globalsLock) {
                            QTJavaJNIAWTCanvas.RemoveNewContext(ng);
                        }
                    ng = null;
                    addDone = false;
                    super.removeNotify();
                }
            } else {
                super.removeNotify();
            }
        }
    }

    public Component asComponent() {
        return this;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Produces text such as "quicktime.app.view.QTJavaAWTCanvas_3_[Location=...,Size=...]".
        sb.append(getClass().getName()).append("_").append(numCanvas).append(
                "_").append("[Location=").append(getLocation()).append(",Size=")
                .append(getSize()).append("]");
        return sb.toString();
    }

    protected void finalize() throws Throwable {
        try {
            // If the canvas was never added, or was already removed, removeNotify only calls
            // super.removeNotify; the references are dropped whatever happens.
            removeNotify();
        } finally {
            movie = null;
            movieController = null;
            graphicsImporter = null;
            grabber = null;
            channel = null;
            qtcHelper = null;
        }
        super.finalize();
    }

    static {
        // On OS 2 the flag is false; on OS 1 or 4 it depends on the JDK version; otherwise it
        // keeps its default.
        if (QTSession.isCurrentOS(2)) {
            MRJWorkaroundFlag = false;
        } else if (QTSession.isCurrentOS(1) || QTSession.isCurrentOS(4)) {
            // parse the major and the next two digits of the JDK version
            java.lang.String version = System.getProperty("java.version");
            int ver0 = 0;
            int ver1 = 0;
            int ver2 = 0;
            char ch;
            boolean verSet = false;
            // The first character gives ver0, the first later digit gives ver1, and ver2 keeps the
            // last digit seen. "1.1.7" gives 1, 1 and 7, so the flag is true, while "1.3.1_02"
            // gives ver1 = 3 and ver2 = 2, so it is false.
            ver0 = Character.getNumericValue(version.charAt(0));
            for (int i = 1; i < version.length(); i++) {
                ch = version.charAt(i);
                if (Character.isDigit(ch)) {
                    if (!verSet) {
                        ver1 = Character.getNumericValue(ch);
                        verSet = true;
                    } else {
                        ver2 = Character.getNumericValue(ch);
                    }
                }
            }
            if (ver0 == 1 && ver1 == 1 && ver2 < 8)
                MRJWorkaroundFlag = true;
            else
                MRJWorkaroundFlag = false;
        }

        // Explicitly starts the numbering that toString shows at zero.
        canvasCount = 0;
    }
}
