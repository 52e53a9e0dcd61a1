/*
 * A Cocoa-backed AWT component that shows one QuickTime source in a native view: a movie with or
 * without a controller, a graphics importer image, or a sequence grabber video channel. A
 * constructor stores the source, and when the toolkit asks for the view, createNSView reads the
 * source's bounds to set the natural, preferred and clamped sizes, then creates the native view
 * and keeps its handle. Later setters first detach the current source through doRemoveDrawable,
 * which nulls all four source fields, and then hand the new one to the view with sendMessage once
 * a view exists and the component is valid. addNotify and removeNotify register the canvas with
 * the session and attach or detach the key and window listeners that forward keys, activation and
 * redraws to the controller.
 */
package quicktime.app.view;

import com.apple.eawt.CocoaComponent;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.sg.SGVideoChannel;

/**
 * createNSView tests movie, then image, then sgChannel, so a movie takes precedence if more than
 * one source field is non-null.
 */
class QTJavaCocoaCanvas extends com.apple.eawt.CocoaComponent implements QTComponent, KeyListener, MouseListener {
	
	static {
		// Class loading fails with QTRuntimeException before any native code loads if the OS or
		// Java version checks fail.
		if (!QTSession.isCurrentOS(4))
			throw new quicktime.QTRuntimeException("OS not supported");

		if (QTSession.isCurrentOS(4)) {
			if (QTSession.getJavaVersion() < 0x00010004) {
				throw new quicktime.QTRuntimeException("Java version not supported");
			}
		}

		// The library must load before initGlobalLock runs, because that call and every other
		// native method here resolve against it.
		System.load("/System/Library/QuickTimeJava/QuickTimeJava.bundle/Contents/Resources/libCocoaInterface.jnilib");

		// Hands the shared globals lock object to native code, so both sides synchronize on the
		// same monitor.
		initGlobalLock(quicktime.jdirect.QTNative.globalsLock);
	}
	
	/**
	 * Selectors passed to sendMessage; the native view dispatches on these values, so they must
	 * stay in step with it.
	 */
	private static final int kSetMovie = 0;
	private static final int kSetImage = 1;
	private static final int kSetMovieController = 2;
	private static final int kSetSeqGrabber = 3;
	
	private static boolean debug = false;

	native private static void initGlobalLock(Object lock);

	native private static void initGlobalOffScreen(Object qdGraphics);
	
	native private void setFullScreen(byte value);
	
	/**
	 * Size is clamped first because setCurrentXY derives the centering offset from the requested
	 * width minus the new currentWidth; the stored values, not the arguments, go to the
	 * superclass.
	 */
	public void setBounds(int anX, int anY, int aWidth, int aHeight) {
        if (debug) System.err.println("setBounds: " + aWidth + "," + aHeight);
        setCurrentWidthHeight(aWidth, aHeight);
        setCurrentXY(anX, anY, aWidth, aHeight);
        super.setBounds(currentX, currentY, currentWidth, currentHeight);
    }
	
	native private void setMovie(int atom, Object movie);
	
	native private void setMovieController(int select, Object movieController);
	
	native private int createNSViewNative(float currentWidth, float currentHeight, Object movie, Object movieController);
	
	native private int createImageNSViewNative(int currentWidth, int currentHeight, Object importer);
	
	native private int createSequenceGrabberNSView(int currentWidth, int currentHeight, Object sequenceGrabber);
	
	native private Object getMovieController(int controlPtr);
	
	native private void removeMovie(int control);
	
	/**
	 * Starts from a 1x1 rect so a source whose bounds cannot be read still gets a view; bounds
	 * exceptions are swallowed. Returns the native handle, or 0 when no source is set.
	 */
	public int createNSView(){
		QDRect rect = new QDRect(0,0,1,1);
		if (movie != null) {
            try {
                // A controller's bounds are used over the movie's, since the controller area can
                // differ from the bare movie.
                if (this.controller != null) {
                    try {
                        rect = this.controller.getBounds();
                        if (debug) System.err.println("createNSView controller " + this.controller + "bounds " + rect);
                    } catch(QTException qte) {
                    }
                } else
                    rect = movie.getBounds();
                setInitialWidthAndHeight(rect, getMinimumSize(), getMaximumSize());
            } catch (StdQTException e1) {}
            // The handle is kept in qtjavaView; every setter checks it is nonzero before messaging
            // the view.
            return qtjavaView = createNSViewNative(rect.getWidthF(), rect.getHeightF(), new Integer(QTObject.ID(movie)),
                                         (this.controller != null) ? new Integer(QTObject.ID(this.controller)) : null);
		}
		else if (image != null) {
           try {
                 rect = image.getBoundsRect();
                 setInitialWidthAndHeight(rect, getMinimumSize(), getMaximumSize());
            } catch (StdQTException e) {}
            return qtjavaView = createImageNSViewNative(rect.getWidth(), rect.getHeight(), new Integer(QTObject.ID(image)));
        }
        else if (sgChannel != null) {
            try {
                if (sgChannel instanceof quicktime.std.sg.SGVideoChannel) {
                    rect = sgChannel.getBounds();
                }
                setInitialWidthAndHeight(rect, getMinimumSize(), getMaximumSize());
                if (debug) System.err.println("***createNSView sgChannel " + sgChannel + ", " + rect);
            } catch (StdQTException e) {}
            // The native view is given the ID of the channel's sequence grabber, not of the
            // channel itself.
            return qtjavaView = createSequenceGrabberNSView(rect.getWidth(), rect.getHeight(), new Integer(QTObject.ID(sgChannel.getSequenceGrabber())));
        }
        return 0;
	}

    private boolean QTMOVIEVIEW = false;
    private WindowAdapter wa;

    private Window parentWindow;

    /**
     * Zero means no native view has been created yet.
     */
    private int qtjavaView = 0;

    /**
     * Guards addNotify so registration with the session and listener setup happen once per attach.
     */
    private boolean addDone = false;

    private boolean viewShown = false;

    private Movie movie;

    MovieController controller;

    private GraphicsImporter image;

    private SGVideoChannel sgChannel;

    /**
     * Last position and size applied through setBounds; doParentLayout reapplies them after
     * layout.
     */
    private int currentX, currentY, currentWidth, currentHeight;

    /**
     * Replaced by setInitialWidthAndHeight, where the max comes from getMaximumSize.
     */
    private int minWidth, minHeight, maxWidth, maxHeight;

    private QDRect oldbounds = null;

    /**
     * Natural size of the source after clamping; setPerformanceResize snaps to powers of two of
     * it.
     */
    transient int initialWidth = 1, initialHeight = 1;

    private transient int prefWidth, prefHeight;

    /**
     * When true, sizes snap to power-of-two multiples of the natural size and the view is centered
     * in the requested area.
     */
    private boolean performanceResize = false;

    /**
     * The movie comes from the controller, so a failing getMovie makes construction throw.
     */
    QTJavaCocoaCanvas(MovieController mc) throws QTException {
        this();
        this.movie = mc.getMovie();
        this.controller = mc;
        if (debug) System.err.println("QTJavaCocoaCanvas " + movie + ", " + controller);
    }

    QTJavaCocoaCanvas(Movie movie) {
        this();
        this.movie = movie;
        this.controller = null;
        performanceResize = false;
        if (debug) System.err.println("QTJavaCocoaCanvas " + movie);
    }

    QTJavaCocoaCanvas(GraphicsImporter image) {
        this();
        this.image = image;
        if (debug) System.err.println("QTJavaCocoaCanvas " + image);
    }

    QTJavaCocoaCanvas(SGVideoChannel sgc) {
        this();
        this.sgChannel = sgc;
        if (debug) System.err.println("QTJavaCocoaCanvas " + sgChannel);
    }

    /**
     * Until a source's bounds are applied, any size from 1 up to Integer.MAX_VALUE is accepted.
     */
    private QTJavaCocoaCanvas() {
        minWidth = minHeight = 1;
        maxWidth = maxHeight = Integer.MAX_VALUE;
    }

    public void addNotify() {
        // The superclass call comes first so the peer exists before listeners and session
        // registration are set up.
        super.addNotify();
        if (!addDone) {
            if (debug) System.err.println("addNotify" + " qtjavaView " + qtjavaView);
            addedTo();
            QTSession.addActiveCanvas(this);
            addDone = true;
        }
        if (isVisible()) {
            repaint();
        }
    }

    /**
     * Teardown runs only if the canvas was registered and the session is still open; the finally
     * block makes sure the peer is removed even if teardown throws. doRemoveDrawable leaves the
     * canvas with no source afterwards.
     */
    public synchronized void removeNotify() {
        if (debug) System.err.println("removeNotify:");
        if (addDone && QTSession.isInitialized()) {
            try {
                if (movie != null)
                    doRemoveDrawable();
                removedFrom();
                QTSession.removeActiveCanvas(this);
                if (debug) System.err.println("removeNotify:");
                addDone = false;
            } finally {
                super.removeNotify();
            }
        } else
            super.removeNotify();
    }

    /**
     * Invalidating this component and validating the parent lets the layout pick up a new
     * preferred size; the stored bounds are then reapplied over whatever the layout chose.
     */
    private final void doParentLayout() {
        if (debug) System.err.println("doParentLayout:" + getParent());
        Container p = getParent();
        if (p != null) {
            invalidate();
            p.validate();
        }
        super.setBounds(currentX, currentY, currentWidth, currentHeight);
    }

    /**
     * Example with performanceResize on: request x=10, width 500, snapped currentWidth 400 gives
     * dWidth 100, so currentX = 10 + 50 = 60. A snapped size larger than the request gives a
     * negative difference, floored to 0, so no shift.
     */
    private final void setCurrentXY(int x, int y, int width, int height) {
        int dWidth = width - currentWidth;
        if (dWidth < 0)
            dWidth = 0;
        int dHeight = height - currentHeight;
        if (dHeight < 0)
            dHeight = 0;

        if (performanceResize) {
            currentX = x + (int) (0.5f * dWidth);
            currentY = y + (int) (0.5f * dHeight);
        } else 
        {
            currentX = x;
            currentY = y;
        }
        if (debug) System.err.println("setCurrentXY " + currentX + " " + currentY);
    }

    /**
     * Reports center alignment only when snapping is on, matching the centering in setCurrentXY.
     */
    public float getAlignmentX() {
        return performanceResize ? 0.5f : 0;
    }

    public float getAlignmentY() {
        return performanceResize ? 0.5f : 0;
    }

    /**
     * Example with min 1 and max 32767: a width of 0 becomes 1, and 40000 becomes 32767, before
     * any snapping.
     */
    private void setCurrentWidthHeight(int width, int height) {
        if (width < minWidth)
            width = minWidth;
        else if (width > maxWidth)
            width = maxWidth;
        if (height < minHeight)
            height = minHeight;
        else if (height > maxHeight)
            height = maxHeight;

        if (performanceResize) {
            setPerformanceResize(width, height);
        } else {
            currentWidth = width;
            currentHeight = height;
        }
        if (debug) System.out.println("setCurrentWidthHeight( " + currentWidth + ", " + currentHeight + ", " + minWidth + ", " + minHeight);
    }

    /**
     * Negative minimums become 0, a maximum below the minimum is raised to it, and the natural
     * size is clamped into that range. Example: bounds 640x480, min 1x1, max 32767x32767 gives
     * initial and preferred size 640x480.
     */
    private void setInitialWidthAndHeight(QDRect bounds, Dimension min, Dimension max) {
        initialWidth = bounds.getWidth();
        initialHeight = bounds.getHeight();
        if (min.width < 0)
            minWidth = 0;
        else
            minWidth = min.width;
        if (min.height < 0)
            minHeight = 0;
        else
            minHeight = min.height;
        if (max.width < minWidth)
            maxWidth = minWidth;
        else
            maxWidth = max.width;
        if (max.height < minHeight)
            maxHeight = minHeight;
        else
            maxHeight = max.height;

        if (initialWidth < minWidth)
            initialWidth = minWidth;
        else if (initialWidth > maxWidth)
            initialWidth = maxWidth;
        if (initialHeight < minHeight)
            initialHeight = minHeight;
        else if (initialHeight > maxHeight)
            initialHeight = maxHeight;

        prefWidth = initialWidth;
        prefHeight = initialHeight;
        if (debug) System.err.println("setInitialWidthAndHeight " + initialWidth + " " + initialHeight + " " + prefWidth + " " + prefHeight);
    }

    /**
     * Tries ever larger factors 2, 4, 8 of the natural size. Example, natural 320x240: a request
     * of 700x500 fails at 640x480, meets 1280x960 at factor 4, which overshoots and is halved to
     * 640x480; a request of 100x100 goes to the shrinking branch and stops at 80x60, the first
     * halving that fits.
     */
    private void setPerformanceResize(int width, int height) {
        boolean foundIdeal = false;

        int stepping = 2;

        while (!foundIdeal) {
            if (width >= initialWidth && height >= initialHeight) {
                int testWidth = initialWidth * stepping;
                int testHeight = initialHeight * stepping;
                if (testWidth >= width || testHeight >= height) {
                    foundIdeal = true;
                    if (testWidth > width || testHeight > height) {
                        testWidth /= 2;
                        testHeight /= 2;
                    }
                    boolean successful = foundIdeal;
                    currentWidth = testWidth;
                    currentHeight = testHeight;
                    while (!successful) {
                        if (currentWidth <= maxWidth && currentHeight <= maxHeight)
                            successful = true;
                        currentWidth /= 2;
                        currentHeight /= 2;
                    }
                }
            } else {
                int testWidth = initialWidth / stepping;
                int testHeight = initialHeight / stepping;
                if (testWidth <= width && testHeight <= height) {
                    foundIdeal = true;
                    boolean successful = foundIdeal;
                    currentWidth = testWidth;
                    currentHeight = testHeight;
                    while (!successful) {
                        if (currentWidth >= minWidth && currentHeight >= minHeight)
                            successful = true;
                        currentWidth *= 2;
                        currentHeight *= 2;
                    }
                }
            }
            stepping *= 2;
        }
    }

    /**
     * Preferred size changes only through setInitialWidthAndHeight, so it tracks the current
     * source's natural size.
     */
    public Dimension getPreferredSize() {
        Dimension size = new Dimension(prefWidth, prefHeight);
        if (debug) System.err.println("getPreferredSize " + size);
        return size;
    }

    /**
     * The natural size of the source after clamping to the min and max.
     */
    public Dimension getBestSize() {
        Dimension size = new Dimension(initialWidth, initialHeight);
        if (debug) System.err.println("getBestSize " + size);
        return size;
    }

    public Dimension getMinimumSize() {
        Dimension size = new Dimension(minWidth, minHeight);
        if (debug) System.err.println("getMinimumSize " + size);
        return size;
    }

    /**
     * A fixed Short.MAX_VALUE in both directions, not maxWidth/maxHeight; this value is what
     * setInitialWidthAndHeight receives as the maximum.
     */
    public Dimension getMaximumSize() {
        Dimension size = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
        if (debug) System.err.println("getMaximumSize " + size);
        return size;
    }

    /**
     * Passes 1 to the native setter to switch the view to full screen.
     */
    private void setFullScreen() {
        setFullScreen((byte) 1);
    }

    /**
     * Stops playback only; the movie stays attached and the native view is not told anything.
     */
    public void removeMovie() throws QTException {
        if (movie != null) {
            movie.setRate(0);
            movie.stop();
        }
	}

    public Movie getMovie() {
        return movie;
    }

    public MovieController getMovieController() {
        return controller;
    }

    /**
     * Passing the current controller is a no-op. A null controller leaves no movie. The view is
     * messaged and sizes recomputed only when a view exists and is valid; a bounds failure skips
     * both. Re-running removedFrom and addedTo rebuilds the listeners so the new controller gets
     * key events.
     */
    public void setMovieController(MovieController mc) throws QTException {
        if (mc == this.controller)
            return;

        doRemoveDrawable(); // this will reset controller ivar...

        this.controller = mc;

        if (mc != null) {
            movie = mc.getMovie();
            try {
                QDRect bounds = mc.getBounds();
                if (qtjavaView != 0 && isValid()) {
                    sendMessage(kSetMovieController, new Integer(QTObject.ID(mc)));
                    setInitialWidthAndHeight(bounds, getMinimumSize(), getMaximumSize());
                }
            } catch (QTException e) {}

            if (qtjavaView != 0 && isValid()) {
                removedFrom();
                addedTo();
            }
        } else {
			movie = null;
		}
	}

    /**
     * Unlike setMovieController, the size is recomputed even without a view, and a bounds failure
     * propagates to the caller. doRemoveDrawable also drops any controller.
     */
    public void setMovie(Movie movie) throws QTException {
        if (movie == this.movie)
            return;
        
        if (debug) System.err.println("setMovie " + movie);
        doRemoveDrawable();

        this.movie = movie;
        
        if (this.movie != null) {
            QDRect bounds = this.movie.getBounds();
			if (qtjavaView != 0 && isValid()) {
				sendMessage(kSetMovie, new Integer(QTObject.ID(this.movie))); 
			}
			setInitialWidthAndHeight(bounds, getMinimumSize(), getMaximumSize());
        }
    }

	/**
	 * The other source fields are cleared only when a channel was already set; a null argument
	 * with a channel set just detaches it.
	 */
	public void setSGChannel(SGVideoChannel sgc) throws QTException {
		QDRect bounds = null;

		if (sgc != sgChannel) {
			if (debug) System.err.println("setSGChannel " + this.sgChannel);
			if (sgChannel != null) {
				doRemoveDrawable();
			}
			if (sgc != null) {
				this.sgChannel = sgc;
				bounds = new QDRect(0, 0, 1, 1);
				
				if (sgChannel instanceof SGVideoChannel) {
					bounds = sgChannel.getBounds();
				}
	
				if (qtjavaView != 0 && isValid()) {
					sendMessage(kSetSeqGrabber, new Integer(QTObject.ID(sgChannel.getSequenceGrabber()))); 
				}
				setInitialWidthAndHeight(bounds, getMinimumSize(), getMaximumSize());
			}
		}
	}

    public Component asComponent() {
        return this;
    }

    /**
     * Stops a movie only while the session is open, then tells the native view to drop each source
     * by sending its selector with null, controller before movie. The finally block removes
     * listeners when a controller was set and nulls all four sources even if a QuickTime call
     * throws.
     */
    void doRemoveDrawable() {
        if (debug) System.out.println("doRemoveDrawable:");
        try {
            QDGraphics saveOff = QDGraphics.scratch;
            if (movie != null && quicktime.QTSession.isInitialized()) {
				if (movie != null) {
                    movie.setRate(0);
                    movie.stop();
                }
            }
            if (qtjavaView != 0 && isValid()) {
                if (movie != null) {
					if (controller != null) {
                        sendMessage(kSetMovieController, null);
                    }
					if (movie != null) {
						sendMessage(kSetMovie, null); 
					}
				}
				if (image != null) {
					sendMessage(kSetImage, null); 
				}
				if (sgChannel != null) {
					sendMessage(kSetSeqGrabber, null);
				}

            }

        } catch (QTException e) {
            if (debug) {
				e.printStackTrace();
			}
        } finally {
            if (controller != null) {
                removedFrom();
            }
            if (debug) System.out.println("finally:");
            movie = null;
            this.controller = null;
            image = null;
            sgChannel = null;
        }
    }

    public GraphicsImporter getImage() {
        return image;
    }

    /**
     * A bounds failure keeps the previous sizes. The parent is laid out again so the new preferred
     * size takes effect, and a repaint follows even when the image is cleared.
     */
    public void setImage(GraphicsImporter gi) {
        if (image == gi)
            return;

        doRemoveDrawable();

        image = gi;

        if (image != null) {
            try {
                QDRect rect = image.getBoundsRect();
                setInitialWidthAndHeight(rect, getMinimumSize(), getMaximumSize());
            } catch (StdQTException e) {}

            if (qtjavaView != 0 && isValid()) {
                sendMessage(kSetImage, new Integer(QTObject.ID(image))); 
            }
            doParentLayout();

        }
        repaint();
    }
	
	/**
	 * Walks up the parents to the first Window, or to the topmost container if there is none, adds
	 * this canvas as a key listener there and, for a Window, installs an adapter that tracks
	 * activation.
	 */
	protected void addedTo() {
		if (debug)
			try {
				if (debug) System.err.println("addedTo " + controller.getPort());
			} catch (StdQTException e) {}
		// The canvas listens to its own keys only when there is a controller to receive them.
		if (controller != null) {
            addKeyListener(this);
        }
        Container c = getParent();
        Container prev = c;
        while (c != null) {
            prev = c;
            if (prev instanceof Window)
                break;
            c = prev.getParent();
        }
        if (prev != null) {
            prev.addKeyListener(this);
        }
        try {

            if (controller != null)
                controller.setKeysEnabled(true);
        } catch (StdQTException e) {}
        if (prev instanceof Window) {
            parentWindow = (Window) prev;
            wa = new WindowAdapter() {
                // On activation the controller is activated on its port and the whole view
                // redrawn; QuickTime errors are ignored.
                public void windowActivated(WindowEvent e) {
                    try {
						if (controller != null) {
                            controller.activate(controller.getPort(), true);
                            controller.activate();
                        }
                        redraw(null);
                    } catch (QTException err) {
                    }

                }
                public void windowDeactivated(WindowEvent e) {
                    // Holding the termination lock keeps the session from closing mid-call; if it
                    // is already closed, only the listeners are detached.
                    synchronized(QTSession.terminationLock()) {
                        if (QTSession.isInitialized()) {
                            try {
								if (controller != null) {
                                    controller.deactivate();
                                    controller.activate(controller.getPort(), false);
                                }
                                redraw(null);
                            } catch (QTException err) {
                            }
                        } else {
                            removedFrom();
                        }
                    }
                }

            };
            parentWindow.addWindowListener(wa);
        }
    }
	
	/**
	 * Removes the listeners from the canvas, its direct parent and the recorded window, and
	 * forgets the window and adapter so a later addedTo starts fresh.
	 */
	protected void removedFrom() {
        removeKeyListener(this);
        if (getParent() != null) {
            getParent().removeKeyListener(this);
        }
        if (parentWindow != null) {
            parentWindow.removeKeyListener(this);
            parentWindow.removeWindowListener(wa);
            parentWindow = null;
            wa = null;
        }
    }
	
	/**
	 * Forwards the key code and modifiers to the controller; a QuickTime error goes to
	 * handleOrThrow instead of escaping the listener.
	 */
	public void keyPressed(KeyEvent e) {
        try {
            if (debug) System.err.println("Key pressed" + " " + e);
			if (controller != null)
                controller.key(e.getKeyCode(), e.getModifiers());
        } catch (QTException err) {
			QTRuntimeException.handleOrThrow(new QTRuntimeException(err), this, "keyPressed");
        }
    }

    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}

    /**
     * Finds the container just below the first Window, Frame or Applet and offsets the click by
     * its location and the canvas's own before passing it to the controller. Example, applet case:
     * e.y 10, container y 30, canvas y 5 gives 10 + 8 + 5 = 23.
     */
    public void mousePressed(MouseEvent e) {
        if (debug) System.err.println("mousePressed " + e);
		try {
            Container c = getParent();
            Container prev = c;
            // stop below the enclosing window, frame or applet
            while (c != null) {
                if (debug) System.err.println(c + " getLocation " + c.getLocation() + " getBounds " + c.getBounds());
				if (c instanceof Window || c instanceof Frame || c instanceof Applet)
                    break;
                prev = c;
                c = prev.getParent();
            }
			if (debug) System.err.println(prev + " getLocation " + prev.getLocation() + " getBounds " + prev.getBounds());
            if (prev instanceof Applet) {
                if (controller != null) {                    
                	controller.click(new QDPoint(e.getX(), e.getY() + (prev.getLocation().y - 22) + getLocation().y), e.getModifiers());
                }
            } else {
                // In the non-applet case a container at y 22 leaves e.getY unchanged; any other y
                // adds the same offset as the applet case.
                if (debug) System.err.println((e.getX() + prev.getLocation().x + getLocation().x) + ", " + (e.getY() + ((prev.getLocation().y == 22) ? prev.getLocation().y : (prev.getLocation().y - 22)) + getLocation().y));
                if (controller != null) {                    
                	controller.click(new QDPoint(e.getX() + prev.getLocation().x + getLocation().x, 
                    	(prev.getLocation().y != 22) ? e.getY() + (prev.getLocation().y - 22) + getLocation().y : e.getY()), e.getModifiers());
                }
            }

        } catch (QTException err) {
			QTRuntimeException.handleOrThrow(new QTRuntimeException(err), this, "mousePressed");

        }

    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e){
    }

    public void mouseExited(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}

    /**
     * With a region, that area is invalidated on the controller's port and the controller idled; a
     * StdQTException there falls back to a full draw. A null region draws everything. Nothing
     * happens without a controller.
     */
    final void redraw(Region invalRgn) throws QTException {
		if (debug) System.out.println("RD:");
		if (invalRgn != null) {
            try {
                if (controller != null) {
                    controller.invalidate(controller.getPort(), invalRgn);
                    controller.idle();
                }
            } catch(StdQTException e) {
				if (controller != null) controller.draw();
            }
        } else {
            if (controller != null) {
                controller.draw();
            }
        }

    }
}
