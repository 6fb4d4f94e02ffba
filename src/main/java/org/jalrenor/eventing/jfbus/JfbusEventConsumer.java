/*
 * Turns a broker subscription into an event consumer: initialize registers the topics and keeps
 * the broker's consumer and group IDs, fetchEvents pulls batches and wraps each record, and
 * acknowledge reports progress back. The broker client is a copy whose extra headers come from
 * this consumer, so initialize must run before fetching or acknowledging.
 */
package org.jalrenor.eventing.jfbus;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.EventingClientContext;
import org.jalrenor.eventing.consume.EventConsumerBase;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.jfbus.client.model.EventToReceive;
import org.jalrenor.jfbus.client.model.RegisterConsumerRequest;
import org.jalrenor.jfbus.client.model.RegisterConsumerResponse;

@Slf4j
@Getter
public class JfbusEventConsumer<T, K> extends EventConsumerBase<T, K> {

    protected final JfbusBrokerClient brokerClient;

    /**
     * Assigned by the broker in initialize and 0 until then; fetchEvents and acknowledge send it
     * with every call.
     */
    private long consumerId;

    private int consumerGroupId;

    /**
     * Stays null until initialize has a response, so the subscribe request goes out without the
     * consumer header.
     */
    @Getter(AccessLevel.PUBLIC)
    private Map<String, String> extraHeaders = null;

    protected JfbusEventConsumer(
            JfbusBrokerClient brokerClient, EventingClientContext clientContext, String namespace,
            Set<String> topics, boolean wildcard, String subscriptionName, Class<T> valueClass, Class<K> keyClass,
            EventConsumerOptions options) {
        super(clientContext, namespace, topics, wildcard, subscriptionName, valueClass, keyClass, options);
        // We need to add the consumer ID after registering the consumer, so use a mutated client
        this.brokerClient = brokerClient.mutate(this::getExtraHeaders);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Checked before any broker call, so an empty topic set fails without registering
        // anything.
        if (topics.isEmpty()) {
            throw new IllegalStateException("Consumer needs at least one topic to subscribe to");
        }
        RegisterConsumerRequest request = new RegisterConsumerRequest();
        request.setTopics(topics.stream().toList());
        request.setWildcard(wildcard);
        // The broker expects the lowercased enum constant name, e.g. a constant FOO is sent as
        // "foo". Without options none is sent, and the broker's default applies.
        if (options != null) {
            request.setInitialPosition(RegisterConsumerRequest.InitialPositionEnum.fromValue(
                    options.getInitialPosition().name().toLowerCase()));
        }
        RegisterConsumerResponse response = brokerClient.subscribe(namespace, subscriptionName, request);
        this.consumerId = response.getConsumerId();
        this.consumerGroupId = response.getConsumerGroupId();
        // Set last so that later requests through the mutated client carry the ID; for example,
        // consumer ID 42 is sent as "42".
        this.extraHeaders = Map.of("X-JFEVT-CONSUMER", Long.toString(consumerId));
    }

    @Override
    protected List<IncomingEvent<T, K>> fetchEvents(Duration timeout, int maxBatchSize) {
        Integer minBatchSize = options != null ? options.getMinBatchSize() : null;
        Duration ackTimeout = options != null ? options.getAckTimeout() : null;
        // A negative maxBatchSize is sent as null, so -1 becomes null while 0 stays 0; without
        // options, the minimum batch size and ack timeout are null too.
        List<EventToReceive> source = brokerClient.receive(
                namespace, subscriptionName, consumerId, consumerGroupId, timeout,
                maxBatchSize >= 0 ? maxBatchSize : null, minBatchSize, ackTimeout
        );
        List<IncomingEvent<T, K>> events = source.stream().map(this::fromSource).toList();

        // Only the final event of a non-empty batch is flagged, so acknowledging it sends
        // lastInBatch as true.
        if (!events.isEmpty() && events.getLast() instanceof JfbusIncomingEvent<T, K> last) {
            last.setLastInBatch(true);
        }

        return events;
    }

    /**
     * Each event records the poll time and calls back into this consumer's acknowledge.
     */
    protected IncomingEvent<T, K> fromSource(EventToReceive source) {
        return new JfbusIncomingEvent<>(
                source,
                timeNow(),
                this::acknowledge,
                getValueClass(),
                getKeyClass()
        );
    }

    @Override
    public void acknowledge(IncomingEvent<T, K> event) {
        // Only a JfbusIncomingEvent carries the broker ID and last-in-batch flag that the request
        // needs.
        if (event instanceof JfbusIncomingEvent<T, K> jfbusEvent) {
            brokerClient.acknowledge(namespace, subscriptionName,
                    consumerId, event.getTopicName(), event.getPartition(), jfbusEvent.getId(), jfbusEvent.isLastInBatch(), false);
        } else {
            throw new IllegalArgumentException("Jfbus consumer cannot acknowledge non-Jfbus events");
        }
    }

    /**
     * Only the list's last event is acknowledged, and the others get no call of their own; an
     * empty list makes no broker call and only logs a warning.
     */
    public void acknowledgeBatch(List<IncomingEvent<T, K>> eventBatch) {
        if (!eventBatch.isEmpty()) {
            acknowledge(eventBatch.getLast());
        } else {
            log.warn("Acknowledging an empty batch of events");
        }
    }

    @Override
    public void close() {
        // Nothing to release
    }
}
