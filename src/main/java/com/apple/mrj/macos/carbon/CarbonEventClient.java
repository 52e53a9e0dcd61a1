package com.apple.mrj.macos.carbon;

/** A call that CarbonAccess runs in the main event loop's context; its result is handed back. */
public interface CarbonEventClient {
  /**
   * Called in the event loop's context; its return value is the caller's result.
   */
  Object invoke();
}
