/*
 * Callable whose call() declares no checked exception. Because it extends the raw Callable type,
 * call() returns a plain Object.
 */
package app.queue.api;

import java.util.concurrent.Callable;

public interface CallableTask extends Callable {

    @Override
    Object call();
}
