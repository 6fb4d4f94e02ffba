// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.produce;

import java.util.List;

/**
 * Sees, and may change or replace, each batch before the producer sends it.
 */
public interface OutgoingEventBatchInterceptor {

    <T, K> List<OutgoingEvent<T, K>> beforeSendEventBatch(EventProducerContext context, List<OutgoingEvent<T, K>> events);
}
