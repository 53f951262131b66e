package com.async.task;

/**
 * Stand-in for the async-task library's handle of a running task (the library is not served by
 * the registry): whether the task still runs, and a way to stop it.
 */
public interface Cancellable {
    boolean isActive();

    void cancel();
}
