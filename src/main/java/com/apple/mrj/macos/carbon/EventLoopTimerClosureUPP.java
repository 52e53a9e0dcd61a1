package com.apple.mrj.macos.carbon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The EventLoopTimerUPP handed to InstallEventLoopTimer: getClosure() is the id by which the event
 * loop calls it back, and a call reaches its interface's EventLoopTimer(timer, context) until dispose().
 */
final class EventLoopTimerClosureUPP {
  private static final Map<Integer, EventLoopTimerClosureUPP> closures = new ConcurrentHashMap<>();
  /**
   * Guarded by the closures monitor. Ids start at 1, so 0 is never a live id.
   */
  private static int lastClosure;

  private final EventLoopTimerInterface fTarget;
  private final int fClosure;

  EventLoopTimerClosureUPP(EventLoopTimerInterface target) {
    fTarget = target;
    synchronized (closures) {
      fClosure = ++lastClosure;
    }
    // Registered after the id is taken, so invoke() finds it from now on; the concurrent map needs
    // no lock for this.
    closures.put(fClosure, this);
  }

  int getClosure() {
    return fClosure;
  }

  void dispose() {
    // After this, invoke() with this id does nothing.
    closures.remove(fClosure);
  }

  /** Calls the closure with this id, as the event loop does when a timer fires; a disposed one is not called. */
  static void invoke(int closure, int timer, int context) {
    EventLoopTimerClosureUPP upp = closures.get(closure);
    if (upp != null)
      upp.fTarget.EventLoopTimer(timer, context);
  }
}
