/*
 * Picks the scheduler that runs a given task queue; as written, every queue id gets the one
 * executor passed to the constructor.
 */
package com.lanverex.tachoapp.task.manager;

import java.util.concurrent.ScheduledExecutorService;

public class ExecutorSelector {
  protected final ScheduledExecutorService genericExecutor;

  public ExecutorSelector(ScheduledExecutorService genericExecutor) {
    this.genericExecutor = genericExecutor;
  }

  public ScheduledExecutorService selectForTaskQueue(int queueId) {
    return genericExecutor;
  }
}
