/*
 * Collects completion listeners and later runs each one against the finished task. enqueue lazily
 * creates the deque and appends to it under the lock. dispatch sets the dispatching flag, then
 * repeatedly polls one listener under the lock and invokes it outside the lock, until the queue is
 * empty.
 */
package app.tasks.internal;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class ListenerQueue<TResult> {

    private final Object lock = new Object();
    @GuardedBy("lock")
    private Queue<OnCompleteListener<TResult>> pendingListeners;
    @GuardedBy("lock")
    private boolean dispatching;

    public final void enqueue(OnCompleteListener<TResult> listener) {
        synchronized (lock) {
            if (pendingListeners == null) {
                pendingListeners = new ArrayDeque<>();
            }

            pendingListeners.add(listener);
        }
    }

    public final void dispatch(Task<TResult> task) {
        // Only one caller drains the queue at a time; others return immediately.
        synchronized (lock) {
            if (pendingListeners == null || dispatching) {
                return;
            }
            dispatching = true;
        }

        while (true) {
            OnCompleteListener<TResult> listener;

            synchronized (lock) {
                listener = pendingListeners.poll();
                if (listener == null) {
                    dispatching = false;
                    return;
                }
            }

            // Invoked outside the lock so other threads calling enqueue are not blocked while a
            // listener runs; listeners added meanwhile are polled by this same loop.
            listener.onComplete(task);
        }
    }
}
