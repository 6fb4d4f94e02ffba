// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.consume;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.jalrenor.eventing.EventingClientContext;

/**
 * Base of a technology's consumer: polling goes through fetchEvents.
 */
public abstract class EventConsumerBase<T, K> implements AutoCloseable {

    protected final String namespace;
    protected final Set<String> topics;
    protected final boolean wildcard;
    protected final String subscriptionName;
    private final Class<T> valueClass;
    private final Class<K> keyClass;
    protected final EventConsumerOptions options;

    protected EventConsumerBase(EventingClientContext clientContext, String namespace, Set<String> topics,
                                boolean wildcard, String subscriptionName, Class<T> valueClass, Class<K> keyClass,
                                EventConsumerOptions options) {
        this.namespace = namespace;
        this.topics = topics;
        this.wildcard = wildcard;
        this.subscriptionName = subscriptionName;
        this.valueClass = valueClass;
        this.keyClass = keyClass;
        this.options = options;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public Class<K> getKeyClass() {
        return keyClass;
    }

    public void initialize() {
    }

    /**
     * Waits up to timeout for events and returns at most maxBatchSize of them.
     */
    public List<IncomingEvent<T, K>> poll(Duration timeout, int maxBatchSize) {
        return fetchEvents(timeout, maxBatchSize);
    }

    protected Instant timeNow() {
        return Instant.now();
    }

    protected abstract List<IncomingEvent<T, K>> fetchEvents(Duration timeout, int maxBatchSize);

    public abstract void acknowledge(IncomingEvent<T, K> event);

    @Override
    public abstract void close();
}
