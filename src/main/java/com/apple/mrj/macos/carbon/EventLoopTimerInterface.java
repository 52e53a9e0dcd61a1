package com.apple.mrj.macos.carbon;

/** What an EventLoopTimerClosureUPP calls when its event loop timer fires. */
public interface EventLoopTimerInterface {
  /**
   * Called with the timer and context values passed to invoke().
   */
  void EventLoopTimer(int timer, int context);
}
