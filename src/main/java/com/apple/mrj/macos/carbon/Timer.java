package com.apple.mrj.macos.carbon;

/**
 * The purpose of the Timer class is to run periodic sources of
 * Carbon Events. To use, subclass Timer and override run() to perform
 * whatever operation you wish to occur periodically. Alternatively,
 * one can create any object implementing the Runnable interface and
 * manually remember to pass it in via setTarget(). When done, be
 * sure to call a call to dispose() to free up the Carbon resources
 * associated with the Timer.
 */
public class Timer implements Runnable, EventLoopTimerInterface
{
  private static final boolean DEBUG = false;   

  /**
   * The interval is the repeat period passed to InstallEventLoopTimer; zero is allowed, negative
   * values are rejected.
   */
  public Timer(double interval, Runnable task) {
    if (interval < 0.0)
      throw new IllegalArgumentException("Negative Timer interval " + interval);
    // The closure wraps this object, so native timer callbacks arrive at EventLoopTimer().
    fProc = new EventLoopTimerClosureUPP(this);
    fInterval = interval;
    setTarget(task);
  }

  /**
   * Runs the specified task one time only as soon as possible.
   */
  public static void startOneShot(final Runnable task) {
    if (task == null)
      throw new IllegalArgumentException();
    new Deferrer(task).start(0.0); // Timer subclass
  }
  
  /**
   * Forces task synchronously to run in main event loop context.
   */
  public static void startOneShotAndBlock(final Runnable task) {
    if (task == null)
      throw new IllegalArgumentException();
    final Object sync = new Object();
    BlockingDeferrer timer = new BlockingDeferrer(task, sync);
    boolean interrupted = false;
    synchronized (sync) {
      timer.start(0.0);
      // fDone is rechecked after every wakeup, so spurious or interrupted wakeups go back to
      // waiting until the task has run.
      while (!timer.fDone) {
        try {
          sync.wait();
        } 
        catch (InterruptedException ex) {
          // The interrupt is remembered and restored after the wait, so the caller still blocks
          // until the task finishes.
          interrupted = true;
        }
      }
      timer.stop();
      timer.dispose();
    }
    if (interrupted)
      Thread.currentThread().interrupt();
  }
  
  public void dispose()
  {
    // A null fProc marks a disposed timer, which makes repeated dispose() calls, including the one
    // from finalize(), do nothing.
    if (fProc != null) {
      stop();
      fProc.dispose();
      fProc = null;
    }
  }
  
  public void finalize()
  {
    dispose();
  }

  public void setTarget(Runnable target)
  {
    // A null target makes the timer call its own run(), which subclasses override.
    fTarget = (target != null) ? target : this;
  }
  
  public Runnable getTarget()
  {
    return fTarget;
  }

  public void start(double startDelay) {
    int[] timer = new int[1];
    // An installed timer is only rescheduled; its repeat interval is left as it was first
    // installed.
    if (fRef != 0)
      HIToolBoxFunctions.SetEventLoopTimerNextFireTime(fRef, startDelay);
    else {
      HIToolBoxFunctions.InstallEventLoopTimer(HIToolBoxFunctions.GetMainEventLoop(), startDelay, fInterval, fProc.getClosure(), 0, timer);
      fRef = timer[0];
      if (fRef == 0)
        throw new Error("Couldn't start Timer -- InstallEventLoopTimer failed");
    }
  }
  
  public void stop()
  {
    if (fRef != 0) {
      HIToolBoxFunctions.RemoveEventLoopTimer(fRef);
      fRef = 0;
    }
  }
  
  public void run() {}
  
  public void EventLoopTimer(int timer, int context) {
    // Every Throwable is caught and printed, so none propagates out of the native timer callback.
    try {
      fTarget.run();
    } 
    catch (Throwable ex) {
      System.err.println("A Buckyball Timer threw an exception:");
      ex.printStackTrace();
    }
  }

  private EventLoopTimerClosureUPP fProc;
  private int fRef;
  private double fInterval;
  private Runnable fTarget;
}
