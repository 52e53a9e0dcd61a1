/*
 * Checks the Carbon event-loop Timer. One-shot, blocking one-shot and periodic tasks run on the
 * main event loop's thread, stopped or disposed timers and closures stop firing, and bad arguments
 * are refused. CarbonAccess is checked to hand its client to that loop only under "Mac OS X".
 * Counts are read after flush, so that everything already due on the loop has run first.
 */
package com.apple.mrj.macos.carbon;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import quicktime.QTSession;

public class TimerTest {
  @BeforeClass public static void open() throws Exception { QTSession.open(); }
  @AfterClass public static void close() { QTSession.close(); }

  /** Runs nothing on the loop and returns once everything already due there has run. */
  private static void flush() { Timer.startOneShotAndBlock(() -> {}); }

  @Test(timeout = 5000)
  public void oneShotAndBlockingOneShotRunOnTheEventLoop() throws Exception {
    AtomicInteger runs = new AtomicInteger();
    // One-element arrays let the lambdas, which cannot assign locals, hand back the thread they
    // ran on.
    Thread[] threads = new Thread[2];
    CountDownLatch ran = new CountDownLatch(1);
    Timer.startOneShot(() -> { threads[0] = Thread.currentThread(); runs.incrementAndGet(); ran.countDown(); });
    assertTrue(ran.await(2, TimeUnit.SECONDS));
    Timer.startOneShotAndBlock(() -> threads[1] = Thread.currentThread());
    // The blocking call returns only after its task has run, so the slot is filled here without
    // any wait.
    assertNotNull("blocking one-shot returned before its task ran", threads[1]);
    assertSame(threads[0], threads[1]);
    assertNotSame(Thread.currentThread(), threads[1]);
    flush();
    assertEquals("a one-shot runs once", 1, runs.get());
    // The caller's interrupt flag is set, yet the blocking one-shot must still wait.
    // Thread.interrupted reads the flag and clears it, so it does not reach later tests.
    Thread.currentThread().interrupt();
    Timer.startOneShotAndBlock(runs::incrementAndGet);
    assertTrue("the caller's interrupt is kept", Thread.interrupted());
    assertEquals("an interrupted caller still waits for its task", 2, runs.get());
  }

  @Test(timeout = 5000)
  public void periodicTimerRunsEveryIntervalUntilStopped() throws Exception {
    AtomicInteger runs = new AtomicInteger();
    CountDownLatch three = new CountDownLatch(3), five = new CountDownLatch(5);
    Timer[] timer = new Timer[1];
    // The interval is 0.005 s. The task stops its own timer on its third run, reaching it through
    // the array because the timer is not yet assigned when the lambda is built.
    timer[0] = new Timer(0.005, () -> {
      three.countDown();
      five.countDown();
      if (runs.incrementAndGet() == 3) timer[0].stop();
    });
    timer[0].start(0.0);
    assertTrue(three.await(2, TimeUnit.SECONDS));
    Thread.sleep(30); // several intervals
    assertEquals("a stopped timer does not run", 3, runs.get());
    timer[0].start(0.0);
    // The five latch already stands at 2 after three runs, so two runs after the restart release
    // it.
    assertTrue(five.await(2, TimeUnit.SECONDS));
    timer[0].dispose();
    // After dispose, flush lets any firing already due run first, so n is final before the 30 ms
    // wait.
    flush();
    int n = runs.get();
    Thread.sleep(30);
    assertEquals("a disposed timer does not run", n, runs.get());
  }

  @Test(timeout = 5000)
  public void disposedClosureIsNotCalled() {
    AtomicInteger calls = new AtomicInteger();
    EventLoopTimerClosureUPP upp = new EventLoopTimerClosureUPP((t, c) -> calls.incrementAndGet());
    int[] ref = new int[1];
    // A raw loop timer with zero delay and zero interval calls the closure once, and ref[0]
    // receives the timer.
    HIToolBoxFunctions.InstallEventLoopTimer(HIToolBoxFunctions.GetMainEventLoop(), 0, 0, upp.getClosure(), 0, ref);
    flush();
    assertEquals(1, calls.get());
    upp.dispose();
    // The timer is set to fire again, so only the disposal of the closure keeps the count at 1.
    HIToolBoxFunctions.SetEventLoopTimerNextFireTime(ref[0], 0);
    flush();
    assertEquals(1, calls.get());
    HIToolBoxFunctions.RemoveEventLoopTimer(ref[0]);
  }

  @Test
  public void negativeIntervalAndNullTaskAreRefused() {
    try { new Timer(-1.0, () -> {}); fail(); } catch (IllegalArgumentException e) { }
    try { Timer.startOneShot(null); fail(); } catch (IllegalArgumentException e) { }
    try { Timer.startOneShotAndBlock(null); fail(); } catch (IllegalArgumentException e) { }
  }

  @Test
  public void carbonAccessRunsItsClientOnTheEventLoopOnMacOSXOnly() {
    AtomicInteger calls = new AtomicInteger();
    // Under the host's own os.name the client is not run and null comes back.
    assertNull(CarbonAccess.invokeCarbonEventClient(() -> { calls.incrementAndGet(); return "ran"; }));
    assertEquals(0, calls.get());
    Thread[] threads = new Thread[2];
    Timer.startOneShotAndBlock(() -> threads[0] = Thread.currentThread());
    String os = System.getProperty("os.name");
    // os.name is changed only for this call and restored in finally, so other tests see the real
    // value.
    System.setProperty("os.name", "Mac OS X");
    try {
      assertEquals("ran", CarbonAccess.invokeCarbonEventClient(() -> { threads[1] = Thread.currentThread(); return "ran"; }));
    } finally {
      System.setProperty("os.name", os);
    }
    assertSame("on Mac OS X the client runs on the event loop", threads[0], threads[1]);
  }
}
