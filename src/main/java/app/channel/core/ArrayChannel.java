/*
 * A fixed-capacity channel from the coroutines library, made usable as the app's Channel; the
 * overflow policy and the undelivered-element handler pass straight through.
 */
package app.channel.core;

import callbacks.ElementHandler;
import kotlinx.coroutines.channels.BufferOverflow;

/** A channel with a fixed-size buffer, the overflow policy deciding what a full buffer does. */
public class ArrayChannel<E> extends kotlinx.coroutines.channels.ArrayChannel<E> implements Channel<E> {
    public ArrayChannel(int capacity, BufferOverflow onBufferOverflow, ElementHandler onUndeliveredElement) {
        super(capacity, onBufferOverflow, onUndeliveredElement);
    }
}
