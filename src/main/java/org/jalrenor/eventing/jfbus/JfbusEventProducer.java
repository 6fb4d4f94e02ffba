package org.jalrenor.eventing.jfbus;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.EventingClientContext;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.client.compression.PayloadCompressionBatchInterceptor;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistration;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.eventing.produce.EventProducerBase;
import org.jalrenor.eventing.produce.EventProducerOptions;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEventBuilder;
import org.jalrenor.eventing.produce.ProducerOptions;
import org.jalrenor.jfbus.client.model.RegisterProducerRequest;
import org.jalrenor.jfbus.client.model.RegisterProducerResponse;

/**
 * Jfbus event producer implementation using broker-assigned producer IDs.
 *
 * <p>The producer ID is obtained either from a shared {@link ProducerRegistry} or by
 * registering directly with the broker, and is sent in the X-JFEVT-PRODUCER header.</p>
 *
 * @param <T> Event value type
 * @param <K> Event key type
 */
@Slf4j
public class JfbusEventProducer<T, K>  extends EventProducerBase<T, K>  {

    /**
     * Property key for the payload version of facade messages.
     */
    private static final String VERSION_HEADER = "version";

    private final JfbusBrokerClient brokerClient;

    private final ProducerRegistry producerRegistry;
    private final String tenant;

    @Getter(AccessLevel.PUBLIC)
    private Map<String, String> extraHeaders = null;

    /**
     * Zero until initialize assigns it. doSendBatch sends whatever value is stored here.
     */
    private long producerId;
    private int topicId;

    /**
     * Creates a producer that registers directly with the broker.
     */
    @Deprecated
    public JfbusEventProducer(
            JfbusBrokerClient brokerClient, EventingClientContext clientContext, String namespace,
            String topicName, Class<T> valueClass, Class<K> keyClass,
            Function<T, K> keyExtractor, EventProducerOptions options) {
        // With no registry and no tenant, initialize always registers directly with the broker,
        // and the producer name has an empty tenant part.
        this(brokerClient, clientContext, namespace, topicName, valueClass, keyClass, keyExtractor, options, null, null);
    }

    /**
     * Constructor with producer registry for shared producer ID management.
     *
     * @param brokerClient The broker client
     * @param clientContext The client context
     * @param namespace The namespace
     * @param topicName The topic name
     * @param valueClass The value class
     * @param keyClass The key class
     * @param keyExtractor The key extractor function
     * @param options The producer options
     * @param producerRegistry The producer registry for shared producer IDs (can be null)
     * @param tenant The tenant (can be null)
     */
    public JfbusEventProducer(
            JfbusBrokerClient brokerClient, EventingClientContext clientContext, String namespace,
            String topicName, Class<T> valueClass, Class<K> keyClass,
            Function<T, K> keyExtractor, EventProducerOptions options,
            ProducerRegistry producerRegistry, String tenant) {
        // withCompressionInterceptor must be static because it runs inside the super(...) argument
        // list, before the instance exists.
        super(clientContext, namespace, topicName, valueClass, keyClass, keyExtractor,
                withCompressionInterceptor(options));
        // We need to add the producer ID after registering the producer, so use a mutated client
        this.brokerClient = brokerClient.mutate(this::getExtraHeaders);
        this.producerRegistry = producerRegistry;
        this.tenant = tenant;
    }

    /**
     * Options are wrapped only when compression is enabled. Null options, or a minCompressSize of
     * zero or less, are returned unchanged, so no compression interceptor is added.
     */
    private static EventProducerOptions withCompressionInterceptor(EventProducerOptions options) {
        if (options == null || options.getMinCompressSize() <= 0) {
            return options;
        }
        ProducerOptions wrapped = ProducerOptions.of(options);
        wrapped.setMinCompressSize(options.getMinCompressSize());
        wrapped.addBatchInterceptors(List.of(
                new PayloadCompressionBatchInterceptor(
                        options.getMinCompressSize()
                )
        ));
        return wrapped;
    }

    @Override
    public void initialize() {
        super.initialize();

        // With a registry, registration is looked up by namespace, topic and tenant through the
        // registry. Without one, every initialize registers directly with the broker.
        if (producerRegistry != null) {
            // Use shared producer registry for producer ID management
            ProducerRegistration registration = producerRegistry.getOrRegister(
                    getNamespace(),
                    getTopicName(),
                    tenant
            );
            this.producerId = registration.producerId();
            this.topicId = registration.topicId();

            log.info("Registered producer via shared registry for topic={}. " +
                            "producer-id={}, topic-id={}, partitions={}",
                    getTopicName(), producerId, topicId, registration.partitions());
        } else {
            // Register directly with the broker
            String clientName = getClientId();
            String producerName = buildProducerName();

            RegisterProducerRequest request = new RegisterProducerRequest()
                    .client(clientName)
                    .name(producerName);

            RegisterProducerResponse response = brokerClient.registerProducer(
                    getNamespace(),
                    getTopicName(),
                    request
            );

            this.producerId = response.getProducer();
            this.topicId = response.getTopic();

            log.info("Registered producer for topic={}. client={}, name={}, producer-id={}, topic-id={}",
                    getTopicName(), clientName, producerName, producerId, topicId);
        }

        // Set the producer ID header for the mutated client
        // This must happen AFTER registration so the header is available for all subsequent requests
        this.extraHeaders = Map.of("X-JFEVT-PRODUCER", Long.toString(producerId));
    }

    /**
     * Builds a descriptive name for the producer.
     * Format: "{tenant}:{namespace}:{topic}", with an empty tenant part if no tenant.
     */
    private String buildProducerName() {
        String tenantPrefix = tenant != null ? tenant : "";
        // Example: tenant "t1", namespace "default", topic "orders" gives "t1:default:orders".
        // With no tenant it gives ":default:orders".
        return tenantPrefix + ":" + getNamespace() + ":" + getTopicName();
    }

    @Override
    protected void doSendBatch(List<OutgoingEvent<T, K>> events) throws IOException {
        // The producer ID is passed here explicitly as well as in the X-JFEVT-PRODUCER header.
        brokerClient.send(getNamespace(), getTopicName(), events, producerId);
    }

    @Override
    protected void writeToEvent(T source, OutgoingEventBuilder<?, T, K> eventBuilder) {
        super.writeToEvent(source, eventBuilder);
        // For facade messages, properties set by super.writeToEvent are discarded and rebuilt from
        // the message headers only.
        if (source instanceof Message message) {
            eventBuilder.clearProperties();
            Map<String, String> headers = message.getHeaders();
            if (headers != null && !headers.isEmpty()) {
                Map<String, Object> metadata = new HashMap<>();
                headers.forEach((k, v) -> metadata.put(k, v));
                eventBuilder.addProperties(metadata);
            }
            int payloadVersion = message.getPayloadVersion();
            if (payloadVersion > 0) {
                // An explicit "version" header takes precedence over payloadVersion. A version of
                // zero or less adds no property.
                if (!eventBuilder.getProperties().containsKey(VERSION_HEADER)) {
                    eventBuilder.addProperty(VERSION_HEADER, Integer.toString(payloadVersion));
                }
            }
            // A null timestamp keeps the event time set by super.writeToEvent.
            if (message.getTimestamp() != null) {
                eventBuilder.setEventTime(message.getTimestamp());
            }
        }
    }

    @Override
    public void close() {
        // No resources to close
    }
}
