// Stand-in for the gateway's executor of scheduled work, on daemon threads.
package com.esri.gw.security;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AsyncExecutor extends ScheduledThreadPoolExecutor {
  public AsyncExecutor(int threadCount) {
    super(threadCount, runnable -> {
      Thread thread = new Thread(runnable);
      thread.setDaemon(true);
      return thread;
    });
  }
}
