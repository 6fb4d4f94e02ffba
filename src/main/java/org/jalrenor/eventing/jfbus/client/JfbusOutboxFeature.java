package org.jalrenor.eventing.jfbus.client;

import java.util.List;

import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.produce.OutgoingEvent;

/**
 * Optional transactional outbox support for JFbusBrokerClient.
 * <p>
 * Separated from {@link JfbusBrokerClient}; implemented by
 * {@link org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient JfbusBrokerRestClient}.
 * <p>
 * Use {@code instanceof JfbusOutboxFeature} to check availability at runtime.
 */
public interface JfbusOutboxFeature {

    /** Set the outbox operator for this client. */
    void setOutbox(OutboxOperator outboxOperator);

    /** Check if outbox feature is enabled (outbox operator is configured). */
    boolean isOutboxEnabled();

    /**
     * Writes events to the transactional outbox instead of directly to the message bus.
     * <p>
     * The outbox must have been configured via {@link #setOutbox}
     * before calling this method.
     *
     * @param namespace the namespace
     * @param topic     the topic name
     * @param events    the events to write
     * @param tenant    the tenant identifier
     * @param <T>       the event value type
     * @param <K>       the event key type
     */
    <T, K> void sendViaOutbox(String namespace, String topic, List<OutgoingEvent<T, K>> events, String tenant);
}
