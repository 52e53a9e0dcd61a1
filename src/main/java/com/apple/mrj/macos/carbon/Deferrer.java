/*
 * Timer that runs its task once, then stops and disposes of itself.
 */
package com.apple.mrj.macos.carbon;

class Deferrer extends Timer
{
  Deferrer(Runnable target)
  {
    super(0.0, null);
    fTarget = target;
  }
  
  public void run()
  {
    fTarget.run();
    stop();
    dispose();
  }
  
  private final Runnable fTarget;
}
