// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.produce;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jalrenor.eventing.EventingClientContext;

/**
 * Base of a technology's producer: turns each value into an event, runs the options' batch
 * interceptors and hands the batch to doSendBatch.
 */
public abstract class EventProducerBase<T, K> implements EventProducerContext, AutoCloseable {

    private final EventingClientContext clientContext;
    private final String namespace;
    private final String topicName;
    private final Function<T, K> keyExtractor;
    private final EventProducerOptions options;

    protected EventProducerBase(EventingClientContext clientContext, String namespace, String topicName,
                                Class<T> valueClass, Class<K> keyClass, Function<T, K> keyExtractor,
                                EventProducerOptions options) {
        this.clientContext = clientContext;
        this.namespace = namespace;
        this.topicName = topicName;
        this.keyExtractor = keyExtractor;
        this.options = options;
    }

    public void initialize() {
    }

    public String getNamespace() {
        return namespace;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getClientId() {
        return clientContext.getClientId();
    }

    public void send(T value) {
        send(List.of(value));
    }

    public void send(List<T> values) {
        List<OutgoingEvent<T, K>> events = new ArrayList<>(values.size());
        for (T value : values) {
            DefaultOutgoingEvent<T, K> event = new DefaultOutgoingEvent<>();
            writeToEvent(value, event);
            events.add(event);
        }
        if (options != null) {
            for (OutgoingEventBatchInterceptor interceptor : options.getBatchInterceptors()) {
                events = interceptor.beforeSendEventBatch(this, events);
            }
        }
        try {
            doSendBatch(events);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets the value, the key from the key extractor, and the current UTC time as event time.
     */
    protected void writeToEvent(T source, OutgoingEventBuilder<?, T, K> eventBuilder) {
        eventBuilder.setValue(source);
        if (keyExtractor != null) {
            eventBuilder.setKey(keyExtractor.apply(source));
        }
        eventBuilder.setEventTime(LocalDateTime.now(ZoneOffset.UTC));
    }

    protected abstract void doSendBatch(List<OutgoingEvent<T, K>> events) throws IOException;

    @Override
    public abstract void close();
}
