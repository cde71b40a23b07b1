/*
 * Channel that reports its buffer as both always full and always empty, and that never leaves a
 * send waiting. When a direct hand-off fails, the element is conflated through sendConflated.
 */
package app.channel.core;

import callbacks.ElementHandler;

public class ConflatedChannel extends AbstractChannel {

    public ConflatedChannel(ElementHandler onUndeliveredElement) {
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

    @Override
    protected Object offerInternal(Object element) {
        // retry until sendConflated reports no pending result
        do {
            // Only offerSuccess and offerFailed are expected. offerSuccess returns at once, and
            // any other result fails fast rather than being treated as a failed offer.
            Object result = super.offerInternal(element);
            if (result == ChannelSymbols.offerSuccess) return ChannelSymbols.offerSuccess;
            if (result != ChannelSymbols.offerFailed) throw new IllegalStateException("Invalid offerInternal result " + result);
        } while (sendConflated(element) != null);
        return ChannelSymbols.offerSuccess;
    }
}
