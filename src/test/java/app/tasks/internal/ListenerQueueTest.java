/*
 * Checks that dispatch calls the queued listeners in the order they were added, passing the
 * dispatched task, and calls each one only once. A dispatch before any listener is added, and a
 * repeated dispatch, add no extra calls.
 */
package app.tasks.internal;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListenerQueueTest {

    @Test
    public void dispatchCallsEachQueuedListenerOnceInOrderWithTheTask() {
        Task<String> task = new Task<String>() {};
        List<String> calls = new ArrayList<>();
        ListenerQueue<String> queue = new ListenerQueue<>();
        queue.dispatch(task);
        queue.enqueue(t -> calls.add("first " + (t == task)));
        queue.enqueue(t -> calls.add("second " + (t == task)));
        queue.dispatch(task);
        queue.dispatch(task);
        assertEquals(Arrays.asList("first true", "second true"), calls);
    }
}
