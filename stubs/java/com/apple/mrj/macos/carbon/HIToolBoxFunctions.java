package com.apple.mrj.macos.carbon;

import static java.util.concurrent.TimeUnit.NANOSECONDS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Stand-in for the HIToolbox event loop timer calls of Mac OS X's Carbon, which these machines lack.
 * One main event loop thread runs each installed timer after its start delay and then every interval
 * (0: once, until SetEventLoopTimerNextFireTime fires it again), calling its closure, until it is removed.
 * Times are in seconds; a negative delay (kEventDurationForever) means never. Answers noErr or paramErr.
 */
final class HIToolBoxFunctions {
  private static final int MAIN_LOOP = 1, noErr = 0, paramErr = -50;
  /**
   * Closures run on this daemon thread, not on the application's main thread as in Carbon.
   */
  private static final ScheduledThreadPoolExecutor loop = new ScheduledThreadPoolExecutor(1, r -> {
    Thread t = new Thread(r, "Carbon main event loop");
    t.setDaemon(true);
    return t;
  });
  private static final Map<Integer, EventTimer> timers = new HashMap<>();
  private static int lastTimer;

  private static final class EventTimer {
    final int ref, closure, userData;
    final long interval;
    ScheduledFuture<?> next;
    int generation;

    EventTimer(int ref, int closure, int userData, double interval) {
      this.ref = ref;
      this.closure = closure;
      this.userData = userData;
      this.interval = nanos(interval);
    }

    /** (Re)schedules the next fire; runs under the timers lock. */
    void fireAfter(double delay) {
      if (next != null)
        next.cancel(false);
      next = null;
      final int gen = ++generation;
      Runnable fire = () -> {
        synchronized (timers) {
          if (timers.get(ref) != this || generation != gen)
            return;
        }
        EventLoopTimerClosureUPP.invoke(closure, ref, userData);
      };
      if (delay < 0)
        return;
      next = interval > 0 ? loop.scheduleAtFixedRate(fire, nanos(delay), interval, NANOSECONDS)
          : loop.schedule(fire, nanos(delay), NANOSECONDS);
    }
  }

  private static long nanos(double seconds) {
    return seconds > 0 ? Math.max(1, (long) (seconds * 1e9)) : 0;
  }

  /**
   * Always 1 here; Carbon returns an opaque EventLoopRef.
   */
  static int GetMainEventLoop() {
    return MAIN_LOOP;
  }

  static int InstallEventLoopTimer(int inEventLoop, double inFireDelay, double inInterval, int inTimerProc,
      int inTimerData, int[] outTimer) {
    if (inEventLoop != MAIN_LOOP || inTimerProc == 0 || outTimer == null || outTimer.length < 1)
      return paramErr;
    synchronized (timers) {
      // Refs count up from 1, while Carbon's are opaque pointers.
      EventTimer t = new EventTimer(++lastTimer, inTimerProc, inTimerData, inInterval);
      timers.put(t.ref, t);
      t.fireAfter(inFireDelay);
      outTimer[0] = t.ref;
    }
    return noErr;
  }

  static int SetEventLoopTimerNextFireTime(int inTimer, double inNextFire) {
    synchronized (timers) {
      EventTimer t = timers.get(inTimer);
      if (t == null)
        return paramErr;
      t.fireAfter(inNextFire);
    }
    return noErr;
  }

  static int RemoveEventLoopTimer(int inTimer) {
    synchronized (timers) {
      EventTimer t = timers.remove(inTimer);
      if (t == null)
        return paramErr;
      t.fireAfter(-1);
    }
    return noErr;
  }
}
