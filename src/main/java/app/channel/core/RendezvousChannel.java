/*
 * Channel with no buffer: it reports its buffer as both always full and always empty. Every other
 * behaviour comes from AbstractChannel.
 */
package app.channel.core;

import callbacks.ElementHandler;

public class RendezvousChannel extends AbstractChannel {

    public RendezvousChannel(ElementHandler onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    protected final boolean isBufferAlwaysFull() {
        return true;
    }

    @Override
    protected final boolean isBufferAlwaysEmpty() {
        return true;
    }
}
