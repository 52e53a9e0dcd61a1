/*
 * Drives one QuickTime client shown in a QTJavaAWTCanvas. The client is a movie controller, a bare
 * movie, a graphics importer or a sequence grabber, and most methods here test them in that order.
 * The doSet methods swap clients: they clear the old one, size and place the new one, point it at
 * the canvas port or at the scratch graphics world, and register mouse, key and window listeners.
 * As a Tasking subclass, task() runs repeatedly while tasking is on. Moving a client to the
 * scratch world stops tasking and deactivates it, while a real port starts tasking again.
 */
package quicktime.app.view;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.app.time.TaskThread;
import quicktime.app.time.Tasking;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MoviePrePreroll;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

class AWTCanvasHelper extends Tasking 
  implements MouseListener, KeyListener
{
  private final static boolean debug = false;
  
  private TaskThread taskThread;
  private boolean deferTasking = false;
  /**
   * Static, so one tasker is shared by every helper; doSetSequenceGrabber installs it as this
   * helper's default tasker.
   */
  private static TaskThread sgTasker = new TaskThread("Default SG Tasker", 20); 
  /**
   * The client fields on the canvas (movieController, movie, graphicsImporter, grabber) are read
   * and written directly and form this helper's state.
   */
  QTJavaAWTCanvas canvas;
  /**
   * parentWindow and windowAdapter are set together by addedTo and cleared together by
   * removedFrom, so the adapter can be unregistered from the same window it was added to.
   */
  private Window parentWindow;
  private WindowAdapter windowAdapter;
  
  AWTCanvasHelper(QTJavaAWTCanvas c)
  {
    canvas = c;
  }
  
  /**
   * Runs on each tasking pass. A controller gets idle time, otherwise a bare movie is tasked with
   * 0, otherwise the grabber is idled. Once idleMore() returns false, tasking is stopped before
   * the grabber is stopped, so no later pass reaches a stopped grabber.
   */
  public final void task() throws QTException
  {
    if (canvas.movieController != null) 
      canvas.movieController.idle();
    else if (canvas.movie != null)
      canvas.movie.task(0); 
    else if (canvas.grabber != null) 
    {
      if (!canvas.grabber.idleMore()) {
        stopTasking();
        canvas.grabber.stop();
      }
    }
  }
  
  /**
   * Holds the latest rate requested on the bare-movie path and is guarded by this helper's
   * monitor. PrerollCallback reads it, so a stop requested while a prePreroll is still pending
   * wins over the late callback.
   */
  private float lastRate = 0;
  
  /**
   * On a controller, a nonzero rate prerolls and plays in one call, while zero only calls play(0).
   * A bare movie stops at once for zero, but a nonzero rate only starts an asynchronous
   * prePreroll, and playback begins in PrerollCallback.
   */
  void setRate(float r) throws StdQTException 
  {
    if (canvas.movieController != null) {
      if (r != 0) 
        canvas.movieController.prerollAndPlay(r);
      else 
        canvas.movieController.play(r);
    
    } else if (canvas.movie != null) {
      // The rate is recorded before prePreroll is issued, so the callback, which locks the same
      // monitor, sees any later setRate(0).
      synchronized (this) {
        lastRate = r;
      }
      if (r == 0)
      	canvas.movie.stop();
      else {
        canvas.movie.prePreroll(canvas.movie.getTime(), r, 
	  new PrerollCallback(r));
      }
    }
  }

  /**
   * Runs when the asynchronous prePreroll completes and holds the outer helper's lock. If the last
   * requested rate is 0 it does nothing: for example, setRate(1) followed by setRate(0) before the
   * callback arrives leaves the movie stopped. A zero score leads to a preroll at the current time
   * and then the captured rate is set; any other score is wrapped in a QTRuntimeException.
   */
  class PrerollCallback implements MoviePrePreroll
  {
    private float r;
    
    PrerollCallback(float r)
    {
      this.r = r;
    }
    
    public void execute(Movie movie, int score)
    {
      synchronized (AWTCanvasHelper.this) {
        if (lastRate == 0)
          return;
        
        if (score == 0) 
          try {
            movie.preroll(movie.getTime(), r);
            movie.setRate(r);
          } catch (QTException e) {
            QTRuntimeException.handleOrThrow(
              new QTRuntimeException(e), 
              movie, "preroll");
          }
        else
          QTRuntimeException.handleOrThrow(
	    new QTRuntimeException(score),
	    movie, "prePreroll");
      }
    }
  }
	
  /**
   * Mouse and key listeners are added only when a controller is present, because keyPressed and
   * mousePressed act only on a controller. A window listener is added only if an enclosing Window
   * is found.
   */
  protected void addedTo()
  {
    if (canvas.movieController != null) {
      canvas.addMouseListener(this);
      canvas.addKeyListener(this);
    }
  
    // walk up the containment hierarchy until the enclosing window is found
    Container c = canvas.getParent();
    // If the canvas has no parent, c and d start as null and the loop is skipped. If no ancestor
    // is a Window, c ends as the topmost container and no window listener is added.
    Container d = c;
    while (d != null) {
      c = d;
      if (c instanceof Window)
        break;
      d = c.getParent();
    }
  
    if (c instanceof Window) {
      parentWindow = (Window) c;
      windowAdapter = new WindowAdapter() {
      
        public void windowActivated(WindowEvent e) 
	{
	  // Activation events that arrive after the QuickTime session has closed are ignored here.
	  if (QTSession.isInitialized()) {
	    try {
	      if (canvas.movieController != null)
		{
		  // On activation, the controller is activated against its current port before its own
		  // activate(); deactivation below uses the reverse order.
		  canvas.movieController.activate(getGWorld(), true);
		  canvas.movieController.activate();
		} else if (canvas.movie != null)
		  canvas.movie.setActive(true);
	      
	      // A null region makes redraw repaint the whole client.
	      redraw(null);
	    } catch (QTException qe) {
	    }	
	  }
	}
            
	public void windowDeactivated(WindowEvent e) 
	{
	  if (QTSession.isInitialized()) {
            try {
	      if (canvas.movieController != null) {
	        canvas.movieController.deactivate();
	        canvas.movieController.activate(getGWorld(), false);
	      }

	      redraw(null);
	    } catch (QTException qe) {
	    }
	  } else {
	    // With no session left, the helper detaches its listeners instead of calling into
	    // QuickTime.
	    removedFrom();
	  }
	}
      };
      
      parentWindow.addWindowListener(windowAdapter);
    }
  }

  /**
   * Can run more than once. The window is unhooked only while parentWindow is set, and AWT ignores
   * the removal of listeners that are not registered.
   */
  protected void removedFrom()
  {
    if (canvas.movieController != null) {
      canvas.removeMouseListener(this);
      canvas.removeKeyListener(this);
    }
    
    if (parentWindow != null) {
      parentWindow.removeWindowListener(windowAdapter);
      parentWindow = null;
      windowAdapter = null;
    }
  }

  /**
   * Passes the AWT key code and modifiers to the controller. A QTException is wrapped and handed
   * to handleOrThrow with this helper as its source.
   */
  public void keyPressed(KeyEvent k)
  {
    try {
      if (canvas.movieController != null)
	canvas.movieController.key(k.getKeyCode(), k.getModifiers());
    } catch (QTException e) {
      QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "keyPressed");
    }      
  }
  
  public void keyReleased(KeyEvent k) {}
  
  public void keyTyped(KeyEvent k) {}
                           
  public void mousePressed(MouseEvent e)
  {
    try {
      if (canvas.movieController != null)
	canvas.movieController.click(canvas.translatePoint(e.getX(), e.getY()), e.getModifiers());
    } catch (QTException mce) {
      QTRuntimeException.handleOrThrow(new QTRuntimeException(mce), this, "mousePressed");
    }
  }

  public void mouseClicked(MouseEvent e) {}

  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {}

  public void mouseReleased(MouseEvent e) {}

  /**
   * Detaches a movie, controller or importer. It parks the client on the scratch world while the
   * session is alive and removes listeners even when that step fails. The finally block clears the
   * three client fields in every case, so the next doSet method starts empty.
   */
  void doRemoveClient() 
  {
    try {      
      if (canvas.movieController != null ||
	  canvas.movie != null ||
	  canvas.graphicsImporter != null)
	{
	  if (QTSession.isInitialized())
            doSetGWorld(false);
	  
	  removedFrom();
	}
    } catch (QTException qe) {
      removedFrom();
    } finally {
      canvas.movieController = null;
      canvas.graphicsImporter = null;
      canvas.movie = null;
    }
  }
  
  void doSetSequenceGrabber(SequenceGrabber grabber, QDRect r,
			    Dimension minS, Dimension maxS, boolean autoScale) 
    throws QTException
  {	
    // Switches this helper to the shared sgTasker, then parks the canvas grabber on the scratch
    // world before it is sized, bounded and attached.
    setDefaultTasker(sgTasker);
    
    canvas.grabber.setGWorld(QDGraphics.scratch, null);
    
    canvas.setInitialWidthAndHeight(r, canvas.getMinimumSize(), canvas.getMaximumSize());
    
    // This is the size before setInitialWidthAndHeight. It is compared with the new size
    // afterwards to choose between an immediate repaint and a deferred redraw.
    int oldWidth = canvas.currentWidth;
    int oldHeight = canvas.currentHeight;
    
    doSetBounds();
    
    if (grabber != null) {
      try {
	doSetGWorld(canvas.isVisible());
	if (canvas.isDisplayable()) {
	  // Calling removedFrom before addedTo keeps listeners from being registered twice.
	  removedFrom();
	  addedTo();
	  canvas.repaint();
	}
	if (canvas.isVisible())	{
	  // Repaints at once only on Windows with autoScale when the size changed, for example from
	  // 320x240 to 640x480. Otherwise the canvas is flagged to redraw later.
	  if (canvas.isWin && autoScale && (oldWidth != canvas.currentWidth ||
					    oldHeight != canvas.currentHeight)) 
	    canvas.repaint();
	  else
	    canvas.deferRedraw = true;
	}
      } catch (QTException qe) {
	// Listeners are removed before the error is rethrown, so a failed attach leaves no handlers
	// registered.
	removedFrom();
	throw qe;
      }
    }	else
      canvas.repaint();
  }
  
  void doSetGraphicsImporter(GraphicsImporter graphicsImporter, QDRect r,
			     Dimension minS, Dimension maxS, boolean autoScale) 
    throws QTException
  {
    // doRemoveClient runs first, so passing null leaves the canvas empty and only repaints it.
    doRemoveClient();
    if (graphicsImporter != null) {
      int oldWidth = canvas.currentWidth;
      int oldHeight = canvas.currentHeight;
      canvas.graphicsImporter = graphicsImporter;
      canvas.setInitialWidthAndHeight(r, canvas.getMinimumSize(), canvas.getMaximumSize());
      doSetBounds();
      try {
	doSetGWorld(canvas.isVisible());
        if (canvas.isDisplayable()) {
          addedTo();
          canvas.repaint();
        }
        if (canvas.isVisible()) {
	  if (canvas.isWin && autoScale && (oldWidth != canvas.currentWidth ||
					    oldHeight != canvas.currentHeight))
            canvas.repaint();
	  else 
            canvas.deferRedraw = true;
        }
      } catch (QTException qe) {
          removedFrom();
          throw qe;
      }
    } else {
      canvas.repaint();
    }
  }
  
  void doSetMovieController(MovieController mc, QDRect r, 
			    Dimension minS, Dimension maxS, boolean autoScale) 
    throws QTException
  {
    // Setting the current controller again returns before anything is removed.
    if (mc == canvas.movieController) return;
      doRemoveClient();
    
    if (mc != null) {
      int oldWidth = canvas.currentWidth;
      int oldHeight = canvas.currentHeight;
      canvas.movieController = mc;
      // The controller's movie is stored too, so checks of canvas.movie, such as those in
      // doSetBounds and doRemoveClient, see it.
      canvas.movie = mc.getMovie();
      canvas.setInitialWidthAndHeight(r, canvas.getMinimumSize(), canvas.getMaximumSize());
      
      doSetBounds();
      
      try {
	doSetGWorld(canvas.isVisible());
        canvas.movieController.setKeysEnabled(true);
        if (canvas.isDisplayable()) {
          addedTo();
	  canvas.repaint();
        }

        if (canvas.isVisible()) {
          if (canvas.isWin && autoScale && (oldWidth != canvas.currentWidth ||
					    oldHeight != canvas.currentHeight))
            canvas.repaint();
	  else 
            canvas.deferRedraw = true;
        }
      } catch (QTException qe) {
	removedFrom();
	throw qe;
      }
    } else {
      canvas.repaint();
    }
  }
  
  void doSetMovie(Movie movie, QDRect r,
		  Dimension minS, Dimension maxS, boolean autoScale)
    throws QTException 
  {
    // Setting the same movie again returns before anything is removed or resized.
    if (movie == canvas.movie)
      return;
      
    doRemoveClient();
    
    if (movie != null) {
      canvas.movie = movie;
      
      int oldWidth = canvas.currentWidth;
      int oldHeight = canvas.currentHeight;
      canvas.setInitialWidthAndHeight(r, canvas.getMinimumSize(), canvas.getMaximumSize());
            
      doSetBounds();
      
      try {
	doSetGWorld(canvas.isVisible());
        if (canvas.isDisplayable()) {
          addedTo();
	  canvas.repaint();
        }

        if (canvas.isVisible()) {
          if (canvas.isWin && autoScale && (oldWidth != canvas.currentWidth ||
					    oldHeight != canvas.currentHeight))
            canvas.repaint();
	  else 
            canvas.deferRedraw = true;
      	}
      } catch (QTException qe) {
	removedFrom();
	throw qe;
      }
    } else {
      canvas.repaint();
    }
  }
  
  synchronized void setControllerGWorld(MovieController mc, QDGraphics gw)
    throws QDException, StdQTException
  {
    // The movie is moved to the scratch world before the new target is set. A visible controller
    // then takes the new port, while a hidden one only retargets its movie.
    canvas.movieController.getMovie().setGWorld(QDGraphics.scratch, null); // dummy gworld
    if (canvas.movieController.getVisible())
      canvas.movieController.setPort(gw);
    else
      canvas.movieController.getMovie().setGWorld(gw, null);
      
    // A scratch target means hidden, so playback, tasking and activity stop. Any real port starts
    // tasking and activates the movie.
    if (!QDGraphics.scratch.equals(gw)) {
      startTasking();
      mc.getMovie().setActive(true);
    } else {
      setRate(0f);
      stopTasking();
      mc.getMovie().setActive(false);
    }
  }
  
  synchronized void setMovieGWorld(QDGraphics gw) 
    throws QDException, StdQTException
  { 
    // Applies the same scratch-means-hidden rule as setControllerGWorld to a bare movie. Here
    // tasking stops before the rate is set to 0.
    canvas.movie.setGWorld(gw, null);
    if (QDGraphics.scratch.equals(gw)) {
      stopTasking();
      setRate(0);
      canvas.movie.setActive(false);
    } else {
      startTasking();
      canvas.movie.setActive(true);
    }
  }
  
  void doSetGWorld(boolean visible) throws QTException
  {
    QDGraphics gw;
    // The canvas port is used only when visible is true and the canvas is displayable; otherwise
    // the target is scratch.
    if (!visible || !canvas.isDisplayable())
      gw = QDGraphics.scratch;
    else 
      gw = canvas.getPort();
    
    if (canvas.movieController != null) {
      MovieController mc = canvas.movieController;
      QDGraphics mcGW = mc.getPort();
      // A controller is retargeted only when its port differs from the target, while the other
      // clients are always set.
      if (!gw.equals(mcGW))
        setControllerGWorld(mc, gw);
    } else if (canvas.movie != null) {
      setMovieGWorld(gw);
    } else if (canvas.graphicsImporter != null)
      canvas.graphicsImporter.setGWorld(gw, null);
    else if (canvas.grabber != null) 
      canvas.grabber.setGWorld(gw, null);
    
    // Shown or hidden is reported from the visible flag alone, so a visible but undisplayable
    // canvas reports shown while its client sits on scratch.
    if (visible) {    
      QTUtils.checkFreeMemory();
      
      if (canvas.clientListener != null) 
	canvas.clientListener.componentShown(new ComponentEvent(canvas, ComponentEvent.COMPONENT_SHOWN));
    } else {
      if (canvas.clientListener != null)
	canvas.clientListener.componentHidden(new ComponentEvent(canvas, ComponentEvent.COMPONENT_HIDDEN));
    }
  }
  
  boolean shouldRedrawQTPlayer(Rectangle updateRect)
  {
    // Returns true only off Windows, while the canvas is showing, and when the update rectangle
    // differs from the canvas bounds. For example, an update of 50x50 at (0,0) on a 320x240 canvas
    // at (0,0) gives true, and an update equal to the bounds gives false.
    if (!canvas.isWin && canvas.isShowing() && !updateRect.equals(canvas.getBounds()))
      return true;
    else
      return false;
  }
              
  /**
   * A null region redraws the whole client, and a non-null one limits drawing to that region. For
   * a bare movie without a region, its whole bounds are invalidated, then update and task(0) draw
   * it.
   */
  final void redraw(Region invalRgn) throws QTException
  {
    if (canvas.movieController != null) {
      if (invalRgn != null) {
        try {
  	  canvas.movieController.invalidate(getGWorld(), invalRgn);
        } catch (StdQTException qe) {
          // If invalidating fails with a StdQTException, the controller draws in full instead.
          canvas.movieController.draw();
        }
      } else {
	canvas.movieController.draw();
	canvas.movieController.idle();
      }
    } else if (canvas.movie != null) {
      if (invalRgn != null) {
        canvas.movie.invalidateRegion(invalRgn);
      } else {
        canvas.movie.invalidateRegion(new Region(canvas.movie.getBounds()));
      }
      canvas.movie.update();
      canvas.movie.task(0);
    } else if (canvas.graphicsImporter != null) {
      if (invalRgn != null) {
        // The importer's clip is swapped for the region for a single draw and restored afterwards,
        // so later full draws are not left clipped.
        Region clip = canvas.graphicsImporter.getClip();
        canvas.graphicsImporter.setClip(invalRgn);
        canvas.graphicsImporter.draw();
        canvas.graphicsImporter.setClip(clip);
      } else 
        canvas.graphicsImporter.draw();  
    } else if (canvas.grabber != null) {
      if (invalRgn != null) {
        // With a region, the grabber draws only when its channel is an SGVideoChannel, whose clip
        // is swapped and restored the same way.
        if (canvas.channel instanceof SGVideoChannel) {
          Region clip = ((SGVideoChannel) canvas.channel).getClip();
          ((SGVideoChannel) canvas.channel).setClip(invalRgn);
          canvas.grabber.update(invalRgn);
          ((SGVideoChannel) canvas.channel).setClip(clip);
        }
      } else {
        canvas.grabber.update(null);
      }
    }
  }
  
  public QDGraphics getGWorld() throws StdQTException 
  { 
    // Returns the world of the highest-priority client, or scratch when the canvas has none;
    // doSetBounds compares the result with scratch.
    if (canvas.movieController != null)
      return canvas.movieController.getPort();
    else if (canvas.movie != null)
      return canvas.movie.getGWorld(); 
    else if (canvas.graphicsImporter != null)
      return canvas.graphicsImporter.getGWorld(); 
    else if (canvas.grabber != null) 
      return canvas.grabber.getGWorld();
    else
      return QDGraphics.scratch;
  }

  void doSetBounds() throws QTException
  {
    // The client is placed at the canvas's NG location with the canvas's current width and height.
    Point ngLocation = canvas.getNGLocation();

    if (canvas.movie != null) {
      if (canvas.movieController != null) {
        // A controller is resized only while both it and the canvas are visible.
        if (canvas.movieController.getVisible())	{
          if (canvas.isVisible())
            canvas.movieController.setBounds(new QDRect(ngLocation.x, ngLocation.y,
                                                        canvas.currentWidth, canvas.currentHeight));
	}
      } else {
	 canvas.movie.setBounds(new QDRect(ngLocation.x, ngLocation.y,
	                                   canvas.currentWidth, canvas.currentHeight));
      }
    } else if (canvas.graphicsImporter != null) {
      canvas.graphicsImporter.setBoundsRect(new QDRect(ngLocation.x, ngLocation.y,
						       canvas.currentWidth, canvas.currentHeight));
    } else if (canvas.channel != null) {
      (((SGVideoChannel) canvas.channel)).setBounds(new QDRect(ngLocation.x, ngLocation.y,
						       canvas.currentWidth, canvas.currentHeight));
      // For a grabber channel, tasking restarts only when the grabber is already on a real world
      // and not on scratch.
      if (!QDGraphics.scratch.equals(getGWorld())) {
        deferTasking = false;
        startTasking();
      }
    }
  }
}
