/*
 * The coroutines library's conflated channel, typed as the app's Channel, with an optional handler
 * for dropped elements.
 */
package app.channel.core;

import callbacks.ElementHandler;

/** A channel that keeps only the latest element sent until it is received. */
public class ConflatedBufferChannel<E> extends kotlinx.coroutines.channels.ConflatedChannel<E> implements Channel<E> {
    public ConflatedBufferChannel(ElementHandler onUndeliveredElement) {
        super(onUndeliveredElement);
    }
}
