// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.produce;

import java.util.List;

public interface EventProducerOptions {

    /**
     * Smallest byte[] value, in bytes, that is compressed; zero or less turns compression off.
     */
    long getMinCompressSize();

    List<OutgoingEventBatchInterceptor> getBatchInterceptors();
}
