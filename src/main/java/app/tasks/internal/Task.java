package app.tasks.internal;

/**
 * An asynchronous operation whose completion ListenerQueue reports to its listeners.
 */
public abstract class Task<TResult> {
}
