package com.apple.mrj.macos.carbon;

import java.util.concurrent.locks.ReentrantLock;

/** The lock taken around Carbon calls (reentrant: the holding thread may take it again). */
final class CarbonLock {
  private static final ReentrantLock lock = new ReentrantLock();

  static void acquire() {
    lock.lock();
  }

  /**
   * Only the holding thread may release, once per acquire; otherwise IllegalMonitorStateException
   * is thrown.
   */
  static void release() {
    lock.unlock();
  }
}
