/*
 * Picks a channel implementation from a capacity and an overflow policy. createWithDefaults lets a
 * bit mask replace chosen arguments with defaults before it delegates to create. Both return the
 * same Channel interface, so callers don't depend on which class is picked.
 */
package app.channel.core;

import static kotlinx.coroutines.channels.Channel.BUFFERED;
import static kotlinx.coroutines.channels.Channel.CONFLATED;

import callbacks.ElementHandler;
import kotlinx.coroutines.channels.BufferOverflow;

/**
 * Creates a channel with the specified buffer capacity (or without a buffer by default).
 */
public abstract class ChannelBuilder {

    /**
     * Each mask bit replaces one argument, whatever value was passed: bit 1 sets capacity to 0,
     * bit 2 sets the policy to SUSPEND, and bit 4 drops the handler. obj is ignored. For example,
     * mask 7 with any arguments becomes create(0, SUSPEND, null), which returns a
     * RendezvousChannel.
     */
    public static Channel createWithDefaults(int capacity, BufferOverflow bufferOverflow, ElementHandler onUndeliveredElement, int mask, Object obj) {
        if ((mask & 1) != 0) {
            capacity = 0;
        }

        if ((mask & 2) != 0) {
            bufferOverflow = BufferOverflow.SUSPEND;
        }

        if ((mask & 4) != 0) {
            onUndeliveredElement = null;
        }

        return create(capacity, bufferOverflow, onUndeliveredElement);
    }

    public static Channel create(int capacity, BufferOverflow onBufferOverflow, ElementHandler onUndeliveredElement) {
        // BUFFERED uses the configured default size only under SUSPEND. Any other overflow mode
        // gets a one-slot ArrayChannel.
        if (capacity == BUFFERED) {
            return new ArrayChannel(onBufferOverflow == BufferOverflow.SUSPEND ? Channel.defaults.getDefaultBufferSize() : 1, onBufferOverflow, onUndeliveredElement);
        }
        // CONFLATED accepts only SUSPEND.
        if (capacity == CONFLATED) {
            if (onBufferOverflow != BufferOverflow.SUSPEND) {
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            }
            return new ConflatedBufferChannel(onUndeliveredElement);
        }
        // The remaining cases in order: capacity 0 gives a RendezvousChannel under SUSPEND and a
        // one-slot ArrayChannel otherwise; Integer.MAX_VALUE gives a ConflatedChannel; 1 with
        // DROP_OLDEST gives a ConflatedBufferChannel; any other value gives an ArrayChannel of
        // that size. For example, create(5, DROP_LATEST, h) returns an ArrayChannel(5,
        // DROP_LATEST, h).
        return capacity != 0 ? (capacity != Integer.MAX_VALUE ? (capacity == 1 && onBufferOverflow == BufferOverflow.DROP_OLDEST ? new ConflatedBufferChannel(onUndeliveredElement) : (new ArrayChannel(capacity, onBufferOverflow, onUndeliveredElement))) : new ConflatedChannel(onUndeliveredElement)) : (onBufferOverflow == BufferOverflow.SUSPEND ? new RendezvousChannel(onUndeliveredElement) : (new ArrayChannel(1, onBufferOverflow, onUndeliveredElement)));

    }

}
