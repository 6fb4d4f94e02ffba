package org.jalrenor.eventing.jfbus.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.luben.zstd.Zstd;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.admin.BasicTopicInfo;
import org.jalrenor.eventing.admin.TopicInfo;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.jfbus.client.compression.PayloadCodec;
import org.jalrenor.eventing.jfbus.client.retry.HttpRetryConfig;
import org.jalrenor.eventing.jfbus.client.retry.HttpRetryExecutor;
import org.jalrenor.eventing.jfbus.outbox.exception.OutboxException;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.api.AdminApi;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.jalrenor.jfbus.client.model.CloseConsumerRequest;
import org.jalrenor.jfbus.client.model.CreateTopicRequest;
import org.jalrenor.jfbus.client.model.EventToReceive;
import org.jalrenor.jfbus.client.model.EventToSend;
import org.jalrenor.jfbus.client.model.RegisterConsumerRequest;
import org.jalrenor.jfbus.client.model.RegisterConsumerResponse;
import org.jalrenor.jfbus.client.model.RegisterProducerRequest;
import org.jalrenor.jfbus.client.model.RegisterProducerResponse;
import org.jalrenor.jfbus.client.model.Topic;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClient;

@Slf4j
public class JfbusBrokerRestClient implements JfbusBrokerClient, JfbusOutboxFeature {

    private final RestClient restClient;
    private final EventsApi eventsApi;
    private final AdminApi adminApi;
    private OutboxOperator outboxOperator;
    private HttpRetryExecutor httpRetry = new HttpRetryExecutor(HttpRetryConfig.defaultHttpRetryConfig());

    /**
     * Maximum allowed message size in bytes (key + payload + properties JSON). Default: 1 MB.
     */
    private long maxMessageBytes = MessageSizeValidator.DEFAULT_MAX_MESSAGE_BYTES;

    /**
     * Primary constructor. Derives a client from {@code restClient} with a
     * {@link MappingJackson2HttpMessageConverter} registered as the first converter, so the
     * generated API methods can perform their JSON round-trips without the caller having to
     * pre-configure any converters.
     *
     * <p>Additionally installs an {@link EventCountHeaderInterceptor} on the derived client.
     *
     * <p>Call {@link #mutate(Map)} on the returned instance to derive clients that share
     * the same pre-configured converters and retry configuration with different default headers.
     *
     * @param restClient the HTTP client (converters are added by this constructor)
     */
    public JfbusBrokerRestClient(RestClient restClient) {
        this(restClient, true);
    }

    /**
     * Constructor also used by {@link #mutate} to share a pre-configured RestClient
     * (with its Jackson converter already installed) across derived instances.
     * When {@code appendJsonConverters} is {@code false}, {@code restClient} is used as is.
     *
     * @param restClient           the HTTP client
     * @param appendJsonConverters whether to add the Jackson converter and the event count interceptor
     */
    protected JfbusBrokerRestClient(RestClient restClient, boolean appendJsonConverters) {
        DateFormat dateFormat = ApiClient.createDefaultDateFormat();
        ObjectMapper mapper = JfbusClientObjectMappers.createApiMapper(dateFormat);
        if (appendJsonConverters) {
            // addFirst puts this converter ahead of any Jackson converter already on the client,
            // so the generated models are read and written with the API mapper that knows
            // JsonNullable.
            this.restClient = restClient.mutate()
                    .messageConverters(converters ->
                        converters.addFirst(new MappingJackson2HttpMessageConverter(mapper)))
                    .requestInterceptor(new EventCountHeaderInterceptor())
                    .build();
        } else {
            // Used by mutate: the client passed in already carries the converter and interceptor,
            // so adding them again would register them twice.
            this.restClient = restClient;
        }

        // The same mapper and dateFormat go to the converter and to ApiClient, so dates and
        // nullable fields are formatted one way in both.
        ApiClient apiClient = new ApiClient(this.restClient, mapper, dateFormat);
        apiClient.setBasePath("/");
        this.eventsApi = new EventsApi(apiClient);
        this.adminApi = new AdminApi(apiClient);
    }

    /**
     * Only this instance and clients mutated after this call use the new executor; earlier derived
     * clients keep the executor they copied.
     */
    public void setHttpRetryConfig(HttpRetryConfig config) {
        this.httpRetry = new HttpRetryExecutor(config);
    }

    /**
     * A value of zero or less turns the size check off, both for send and sendViaOutbox.
     */
    public void setMaxMessageBytes(long maxMessageBytes) {
        this.maxMessageBytes = maxMessageBytes;
    }

    @Override
    public JfbusBrokerClient mutate(Map<String, String> defaultHeaders) {
        var restClientBuilder = restClient.mutate();
        // Header values are captured now; later changes to the caller's map do not reach the
        // derived client.
        defaultHeaders.forEach((header, headerValue) -> restClientBuilder.defaultHeader(header, headerValue));
        JfbusBrokerRestClient mutated = new JfbusBrokerRestClient(restClientBuilder.build(), false);
        // Outbox, retry and size limit are copied by reference or value, so setters called later
        // on either client do not reach the other.
        mutated.outboxOperator = this.outboxOperator;
        mutated.httpRetry = this.httpRetry;
        mutated.maxMessageBytes = this.maxMessageBytes;
        return mutated;
    }

    /**
     * Derives a new client whose requests invoke {@code headersSupplier} at execution time and add
     * the returned entries as <em>non-overwriting</em> headers: a header already set on the request
     * is kept; extras are appended.
     * This lets a header value that changes <em>between</em> requests be read fresh each time,
     * which a snapshot via {@link #mutate(Map)} cannot do.
     *
     * @param headersSupplier returns the headers to add for the current request; the returned map may be {@code null}
     */
    @Override
    public JfbusBrokerClient mutate(Supplier<Map<String, String>> headersSupplier) {
        // Built on this client's RestClient, so the Jackson converter and
        // EventCountHeaderInterceptor are inherited and the dynamic interceptor is added after
        // them.
        JfbusBrokerRestClient mutated = new JfbusBrokerRestClient(
            restClient.mutate()
                .requestInterceptor(new DynamicHeadersInterceptor(headersSupplier))
                .build(), false);
        mutated.outboxOperator = this.outboxOperator;
        mutated.httpRetry = this.httpRetry;
        mutated.maxMessageBytes = this.maxMessageBytes;
        return mutated;
    }

    /** Adds headers from a {@link Supplier} as non-overwriting defaults on each outgoing request. */
    private record DynamicHeadersInterceptor(Supplier<Map<String, String>> headersSupplier)
            implements ClientHttpRequestInterceptor {
        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                            ClientHttpRequestExecution execution) throws IOException {
            // Called on every request, including each retry attempt, so a changing value is read
            // fresh each time.
            Map<String, String> extra = headersSupplier.get();
            if (extra != null) {
                // Each value goes out as a single-element header list; a header that is already
                // present keeps its value.
                extra.forEach((k, v) -> request.getHeaders().putIfAbsent(k, List.of(v)));
            }
            return execution.execute(request, body);
        }
    }

    @Override
    public RegisterProducerResponse registerProducer(String namespace, String topic, RegisterProducerRequest request) {
        // A null tenant is passed through to the generated API.
        return registerProducer(namespace, topic, request, null);
    }

    @Override
    public RegisterProducerResponse registerProducer(String namespace, String topic, RegisterProducerRequest request, String tenant) {
        return eventsApi.registerProducer(namespace, topic, request, tenant);
    }

    @Override
    public <T, K> void send(String namespace, String topic, List<OutgoingEvent<T, K>> events, long producerId) {
        List<EventToSend> data = events.stream().map(this::toData).toList();
        // Runs on the converted events, so the estimate covers the key, payload and properties as
        // sent; one oversized event rejects the whole batch before any request.
        MessageSizeValidator.validate(data, maxMessageBytes, log, "publish");
        // The handle is closed on every exit, including when publishEvents throws.
        try (var ignored = EventCountHeaderInterceptor.withBatchSize(data.size())) {
            // Publishing is not wrapped in httpRetry; a failure propagates to the caller.
            eventsApi.publishEvents(namespace, topic, data, producerId, null);
        }
    }

    @Override
    public RegisterConsumerResponse subscribe(String namespace, String subscription, RegisterConsumerRequest request) {
        return eventsApi.registerConsumer(namespace, subscription, request);
    }

    @Override
    public List<EventToReceive> receive(String namespace,
                                        String subscription,
                                        long consumerId,
                                        int groupId,
                                        Duration timeout,
                                        Integer maxBatchSize,
                                        Integer minBatchSize,
                                        Duration ackTimeout) {
        // readEvents takes groupId before consumerId, the reverse of this method's parameter
        // order.
        List<EventToReceive> events = eventsApi.readEvents(namespace, subscription, groupId, consumerId, maxBatchSize, minBatchSize, timeout, ackTimeout);
        // A null or empty response becomes an immutable empty list and skips post-processing.
        return events != null && !events.isEmpty() ? postProcessReceive(events) : List.of();
    }

    /**
     * Post-processes events received from the broker before they are returned to the caller.
     *
     * <p>Default implementation: decompresses events whose {@code jfbus-payload-codec} property
     * is {@code "zstd"}. Compressed payloads may arrive as Base64 strings in the JSON response
     * body and are decoded here back to the compressed byte arrays before decompression.
     * Events with an unrecognized codec, a null payload, an invalid or oversized declared size,
     * or corrupt compressed data are skipped and not returned to the caller.
     *
     * <p>Subclasses may override to handle additional processing.
     *
     * @param events raw events from the broker response
     * @return events with compressed payloads decompressed and invalid compressed events removed
     */
    protected List<EventToReceive> postProcessReceive(List<EventToReceive> events) {
        // Process events: decompress when compression property is present, skip invalid compressed events
        List<EventToReceive> result = new ArrayList<>(events.size());
        for (EventToReceive event : events) {
            Map<String, Object> props = event.getProperties();
            // Events without the codec property pass through unchanged.
            if (props != null && props.containsKey(PayloadCodec.HEADER_NAME)) {
                // A codec key with a null value becomes "null" and is skipped as unrecognized.
                String effectiveCodecId = String.valueOf(props.get(PayloadCodec.HEADER_NAME));
                if (!PayloadCodec.ZSTD.equals(effectiveCodecId)) {
                    // Unrecognized codec: the payload cannot be decoded, so the event is skipped.
                    log.error("Received event with unrecognized payload codec '{}' — skipping event", effectiveCodecId);
                    continue;
                }

                Object payload = event.getPayload();
                if (payload == null) {
                    log.warn("Received zstd-marked event with null payload — skipping");
                    continue;
                }

                try {
                    byte[] compressedBytes;
                    // Byte arrays are used as they are; any other payload is treated as Base64
                    // text, and invalid Base64 throws into the catch below.
                    if (payload instanceof byte[]) {
                        compressedBytes = (byte[]) payload;
                    } else {
                        // Payload is a Base64-encoded String (JSON wire format for byte payloads)
                        compressedBytes = Base64.getDecoder().decode(payload.toString());
                    }
                    // Read the uncompressed size stored in the zstd frame header and validate
                    // it before allocating. A crafted frame with a huge declared size
                    // but a tiny actual payload would otherwise trigger an OOM when we materialize
                    // the output byte[].
                    long declaredSize = Zstd.decompressedSize(compressedBytes);
                    // Zero or negative means the header gives no usable size. The cap is 64 × 1024
                    // × 1024 = 67,108,864, which fits in an int, so the cast below does not
                    // truncate.
                    if (declaredSize <= 0 || declaredSize > MAX_DECOMPRESSED_BYTES) {
                        log.error("Skipping event: invalid or oversized zstd frame (declared decompressed size: {} bytes, cap: {} bytes)",
                                declaredSize, MAX_DECOMPRESSED_BYTES);
                        continue;
                    }
                    byte[] decompressed = Zstd.decompress(compressedBytes, (int) declaredSize);
                    // The event is changed in place; the returned list holds the same instances.
                    event.setPayload(decompressed);
                } catch (Exception e) {
                    // Malformed/corrupt compressed data: skip this event to prevent consumer loop failure
                    log.error("Failed to decompress zstd payload — skipping event: {}", e.getMessage());
                    // Only this event is dropped; the rest of the batch is still returned.
                    continue;
                }
            }
            result.add(event);
        }

        return result;
    }

    @Override
    public void acknowledge(String namespace, String subscription, long consumerId, String topic, int partition, long eventId, boolean isLastInBatch, boolean negative) {
        eventsApi.acknowledgeEvents(namespace, subscription, topic, partition, eventId, consumerId, isLastInBatch, negative, null);
    }

    @Override
    public void closeConsumer(String namespace, String subscription, String topic, long consumerId) {
        CloseConsumerRequest request = new CloseConsumerRequest()
                .subscriptionName(subscription)
                .namespace(namespace)
                .topic(topic)
                .consumerId(consumerId);
        adminApi.closeConsumer(request, null);
    }

    @Override
    public boolean removeSubscription(String namespace, String subscriptionName) {
        return httpRetry.execute("removeSubscription", () -> adminApi.deleteSubscriptionByName(namespace, subscriptionName));
    }

    protected <T, K> EventToSend toData(OutgoingEvent<T, K> e) {
        EventToSend ed = new EventToSend();

        // If the value is a facade Message<T>, unwrap it to avoid serializing Message wrapper
        Object value = e.getValue();
        if (value instanceof Message<?> m) {
            ed.setPayload(m.getPayload());
            ed.setKey(eventKeyToString(m.getKey()));
            ed.setTenant(m.getTenantId());

            // Copy properties from facade Message
            Map<String, Object> props = new HashMap<>();
            // Headers are added after properties, so a message header replaces an event property
            // with the same key.
            if (e.getProperties() != null && !e.getProperties().isEmpty()) {
                props.putAll(e.getProperties());
            }
            if (m.getHeaders() != null && !m.getHeaders().isEmpty()) {
                props.putAll(m.getHeaders());
            }

            // Lift CloudEvents headers (ce-source, ce-id, ce-type, …) into typed EventToSend fields
            // and remove them from the properties map.
            liftCloudEventsHeaders(props, ed);

            // Advertise the payload version at most once: putIfAbsent keeps a "version"
            // already present in the properties and otherwise uses Message#getPayloadVersion().
            int propVersion = m.getPayloadVersion();
            // A version of zero or less is never advertised.
            if (propVersion > 0) {
                props.putIfAbsent("version", Integer.toString(propVersion));
            }

            // An empty map leaves properties unset rather than sending an empty object.
            if (!props.isEmpty()) {
                ed.setProperties(props);
            }

            // Sourced from the explicit facade timestamp if present; else fall back to OutgoingEvent.eventTime.
            if (m.getTimestamp() != null) {
                ed.setEventTime(m.getTimestamp().atOffset(ZoneOffset.UTC));
            } else if (e.getEventTime() != null) {
                ed.setEventTime(e.getEventTime().atOffset(ZoneOffset.UTC));
            }
            return ed;
        }

        // Fully qualified because the facade Message type is imported; protobuf values are sent as
        // their binary encoding.
        if (value instanceof com.google.protobuf.Message pm) {
            ed.setPayload(pm.toByteArray());
        } else {
            // Pass value directly as payload - let the JSON serializer handle it
            ed.setPayload(value);
        }
        ed.setKey(eventKeyToString(e.getKey()));
        // In this path properties are passed through as they are; no ce-* headers are lifted.
        ed.setProperties(e.getProperties());
        if (e.getEventTime() != null) {
            ed.setEventTime(e.getEventTime().atOffset(ZoneOffset.UTC));
        }
        return ed;
    }

    @Override
    public List<TopicInfo> listTopics(String namespace, @Nullable String wildcard) {
        return httpRetry.execute("listTopics", () -> {
            List<Topic> result = adminApi.listTopics(namespace, wildcard);
            return result.stream().map(JfbusBrokerRestClient::fromTopic).toList();
        });
    }

    @Override
    public TopicInfo findTopicByName(String namespace, String topicName) {
        return httpRetry.execute("findTopicByName", () -> {
            Topic result = adminApi.getTopicByName(namespace, topicName);
            // A missing topic yields null instead of an exception.
            if (result == null) {
                return null;
            }
            return fromTopic(result);
        });
    }

    @Override
    public TopicInfo createTopic(String namespace, String topicName, @Nullable Integer numPartitions) {
        CreateTopicRequest request = new CreateTopicRequest().partitions(numPartitions);
        // Unlike the other admin calls, topic creation is not retried.
        Topic result = adminApi.createTopic(namespace, topicName, request);
        return fromTopic(result);
    }

    @Override
    public boolean deleteTopic(String namespace, String topicName) {
        return httpRetry.execute("deleteTopic", () -> adminApi.deleteTopicByName(namespace, topicName));
    }

    @Override
    public boolean deleteAllEvents(String namespace, String topicName) {
        // Returns true only when at least one event was deleted; an already empty topic gives
        // false.
        return httpRetry.execute("deleteAllEvents", () -> adminApi.deleteTopicEvents(namespace, topicName) > 0);
    }

    static TopicInfo fromTopic(Topic source) {
        return new BasicTopicInfo(source.getNamespace(), source.getTopicName(), source.getPartitions());
    }

    // JfbusOutboxFeature implementation

    @Override
    public void setOutbox(OutboxOperator outboxOperator) {
        this.outboxOperator = outboxOperator;
    }

    @Override
    public boolean isOutboxEnabled() {
        // Both the operator and its bridge provider must be set.
        return outboxOperator != null && outboxOperator.getBridgeProvider() != null;
    }

    @Override
    public <T, K> void sendViaOutbox(String namespace, String topicName, List<OutgoingEvent<T, K>> events, String tenant) {
        // Checked before enablement, so an empty batch never throws even when no outbox is
        // configured.
        if (events == null || events.isEmpty()) {
            log.debug("No events to send via outbox");
            return;
        }

        if (!isOutboxEnabled()) {
            throw new OutboxException("Outbox not configured. Call setOutbox() first.");
        }

        // Validate message size against the configured limit before writing to the outbox.
        // This gives callers an immediate error consistent with the direct-publish path.
        List<EventToSend> data = events.stream().map(this::toData).toList();
        MessageSizeValidator.validate(data, maxMessageBytes, log, "outbox");

        log.debug("Saving {} events to outbox for topic {}.{}, tenant={}",
                events.size(), namespace, topicName, tenant);

        OutboxOperator.WriteResult writeResult = outboxOperator.write(tenant, topicName, namespace, events);

        log.debug("Outbox write completed: {} events inserted at {}",
                writeResult.insertedCount(), writeResult.timestamp());
    }

    /**
     * Converts an event key to a String for JFbus transport.
     *
     * @param key event key; may be null
     * @return String representation, or null if input is null
     */
    private static String eventKeyToString(Object key) {
        if (key == null) {
            return null;
        }
        // Non-String keys are sent as their String.valueOf form.
        return (key instanceof String s) ? s : String.valueOf(key);
    }

    /**
     * Lift CloudEvents headers ({@code ce-source}, {@code ce-id}, {@code ce-type},
     * {@code ce-subject}, {@code ce-datacontenttype}, {@code ce-dataschema}) from the
     * properties map into the typed {@link EventToSend} fields, removing them from the
     * properties map.
     */
    private static void liftCloudEventsHeaders(Map<String, Object> props, EventToSend ed) {
        Object source = props.remove("ce-source");
        if (source != null) {
            // URI.create throws IllegalArgumentException for a malformed ce-source, which fails
            // the whole send.
            ed.setSource(URI.create(source.toString()));
        }
        Object sourceId = props.remove("ce-id");
        if (sourceId != null) {
            ed.setSourceId(sourceId.toString());
        }
        Object type = props.remove("ce-type");
        if (type != null) {
            ed.setType(type.toString());
        }
        Object subject = props.remove("ce-subject");
        if (subject != null) {
            ed.setSubject(subject.toString());
        }
        Object contentType = props.remove("ce-datacontenttype");
        if (contentType != null) {
            ed.setContentType(contentType.toString());
        }
        Object schema = props.remove("ce-dataschema");
        if (schema != null) {
            ed.setSchema(schema.toString());
        }
    }

    /**
     * Maximum number of decompressed bytes allowed for a single event payload.
     * A guard against decompression bombs: a crafted zstd frame can declare an arbitrarily
     * large uncompressed size in its header, causing a single small network payload to force
     * a huge allocation.
     */
    public static final long MAX_DECOMPRESSED_BYTES = 64L * 1024 * 1024;
}
