/*
 * Gives this package's code the coroutines library's offer result tokens.
 */
package app.channel.core;

import kotlinx.coroutines.channels.AbstractChannelKt;
import kotlinx.coroutines.internal.Symbol;

/** The results that an offer to a channel gives. */
final class ChannelSymbols {
    /**
     * Symbols are compared by identity, so callers must check against these same instances.
     */
    static final Symbol offerSuccess = AbstractChannelKt.OFFER_SUCCESS;
    static final Symbol offerFailed = AbstractChannelKt.OFFER_FAILED;

    /**
     * The private constructor keeps the class from being created.
     */
    private ChannelSymbols() {
    }
}
