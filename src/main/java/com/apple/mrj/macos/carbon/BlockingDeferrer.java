/*
 * Timer that runs a task once, then, even if the task throws, sets fDone and notifies under the
 * shared lock to wake a waiting caller.
 */
package com.apple.mrj.macos.carbon;

class BlockingDeferrer extends Timer
{
  BlockingDeferrer(Runnable target, Object lock)
  {
    super(0.0, null);
    fTarget = target;
    fLock = lock;
  }
  
  public void run()
  {
    try {
      fTarget.run();
    }
    finally {
      synchronized (fLock) {
        fDone = true;
        fLock.notify();
      }
    }
  }

  private final Runnable fTarget;
  private final Object fLock;
  boolean fDone;
}
