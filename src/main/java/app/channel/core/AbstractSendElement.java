/*
 * List node that implements SendElement. Its offer result is always offerSuccess; subclasses still
 * supply tryResumeSend and complete.
 */
package app.channel.core;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class AbstractSendElement extends LockFreeLinkedListNode implements SendElement {

    @Override
    public Symbol getOfferResult(){
        return ChannelSymbols.offerSuccess;
    }
}
