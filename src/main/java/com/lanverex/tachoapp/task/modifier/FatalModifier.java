/*
 * Turns any failure into a fatal failure with the same code and message, which stops the task
 * queue from retrying it; successes pass through unchanged.
 */
package com.lanverex.tachoapp.task.modifier;

import com.lanverex.tachoapp.task.common.Task;
import com.lanverex.tachoapp.task.common.TaskError;
import com.lanverex.tachoapp.task.common.TaskResult;

public class FatalModifier implements Task.ResultModifier {
  @Override
  public TaskResult modify(TaskResult taskResult) {
    if (taskResult.isSuccess()) {
      return taskResult;
    }
    TaskError error = taskResult.getError();
    return TaskResult.fatalFailure(error.getCode(), error.getMessage());
  }
}
