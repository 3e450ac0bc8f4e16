package com.cytatix.ringtones;

/**
 * A background task that fetches track info and can be cancelled.
 */
public interface TaskHandle {

    /**
     * @param mayInterruptIfRunning True to interrupt the task's thread if it is running.
     * @return False if the task could not be cancelled, typically because it already finished.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
