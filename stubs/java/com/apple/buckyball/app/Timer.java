package com.apple.buckyball.app;

/**
 * Stand-in for Apple's Buckyball timer of Java 1.3 on Mac OS X (com.apple.buckyball.app.Timer), which
 * is not here: startOneShotAndBlock runs the task once on the Carbon main event loop and returns after it.
 */
public class Timer {
  public static void startOneShotAndBlock(Runnable task) {
    com.apple.mrj.macos.carbon.Timer.startOneShotAndBlock(task);
  }
}
