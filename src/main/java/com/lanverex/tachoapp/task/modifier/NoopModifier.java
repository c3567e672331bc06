/*
 * Returns every task result unchanged, so failures stay retryable or fatal as reported.
 */
package com.lanverex.tachoapp.task.modifier;

import com.lanverex.tachoapp.task.common.Task;
import com.lanverex.tachoapp.task.common.TaskResult;

public class NoopModifier implements Task.ResultModifier {
  @Override
  public TaskResult modify(TaskResult taskResult) {
    return taskResult;
  }
}
