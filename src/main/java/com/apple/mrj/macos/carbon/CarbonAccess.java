package com.apple.mrj.macos.carbon;

import quicktime.QTSession;

public class CarbonAccess {

  /**
   * Runs the client's invoke() from a one-shot timer and returns its result.
   * Returns null when no timer applies to the current OS and Java version.
   */
  static public Object invokeCarbonEventClient(final CarbonEventClient call) {
    // Runner is a local class so the result written on the timer's thread can be read back here
    // after the blocking call returns.
    class Runner implements Runnable {
      public Object fResult;
      public void run() {
          // On Mac OS X under Java 1.3 we wrap each CarbonEventClient call in a CarbonLock.
        try {
          // The release test in finally repeats this test, so the lock is released only under the
          // same condition that acquired it.
          if ((QTSession.isCurrentOS(4)) && (QTSession.getJavaVersion() == 65539)) {
            CarbonLock.acquire();
          }
          fResult = call.invoke();
        } finally {
          if ((QTSession.isCurrentOS(4)) && (QTSession.getJavaVersion() == 65539)) {
            CarbonLock.release();
          }
        }
      }
    }
    Runner r = new Runner();
    // Java 1.3 (0x10003) goes through the Buckyball timer
    if ((QTSession.isCurrentOS(4)) && (QTSession.getJavaVersion() == 65539))
      com.apple.buckyball.app.Timer.startOneShotAndBlock(r);
    
    // Java 1.4 (0x10004) and later use this package's timer
    else if ((QTSession.isCurrentOS(4)) && (QTSession.getJavaVersion() >= 65540))
      Timer.startOneShotAndBlock(r);

    // Null either when neither branch ran the timer or when invoke() itself returned null.
    return r.fResult;
  }
  
}
