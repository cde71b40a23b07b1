/*
 * Channel type that can both send and receive elements. It also holds the shared default buffer
 * size that ChannelBuilder uses for BUFFERED channels.
 */
package app.channel.core;

import kotlinx.coroutines.channels.ReceiveChannel;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.internal.SystemPropsKt;

public interface Channel<E> extends ReceiveChannel<E>, SendChannel<E> {
    /**
     * Shared holder for the default buffer size that ChannelBuilder uses for capacity BUFFERED
     * under SUSPEND.
     */
    public static final BufferDefaults defaults = BufferDefaults.INSTANCE;

    public static final class BufferDefaults {
        static final BufferDefaults INSTANCE = new BufferDefaults();
        /**
         * Read once, when the class is initialised, from the system property named here. It is 64
         * unless that property is set, and 1 and 2147483646 are passed to systemProp as the lower
         * and upper bounds.
         */
        private static final int defaultBufferSize = SystemPropsKt.systemProp("kotlinx.coroutines.channels.defaultBuffer", 64, 1, 2147483646);

        private BufferDefaults() {
        }

        public final int getDefaultBufferSize() {
            return defaultBufferSize;
        }
    }
}
