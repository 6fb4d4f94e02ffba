package org.jalrenor.eventing.jfbus.circuitbreaker;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.admin.TopicInfo;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.jfbus.client.model.EventToReceive;
import org.jalrenor.jfbus.client.model.RegisterConsumerRequest;
import org.jalrenor.jfbus.client.model.RegisterConsumerResponse;
import org.jalrenor.jfbus.client.model.RegisterProducerRequest;
import org.jalrenor.jfbus.client.model.RegisterProducerResponse;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.client.HttpClientErrorException;

/**
 * A decorator for JfbusBrokerClient that wraps broker operations with circuit breaker protection.
 *
 * <p>This client separates operations into two categories with different failure handling:</p>
 * <ul>
 *   <li><b>PRODUCE</b>: registerProducer, send - Uses fail-fast strategy (throws exception)</li>
 *   <li><b>CONSUME</b>: subscribe, receive, acknowledge, closeConsumer, removeSubscription - Uses wait-retry</li>
 * </ul>
 *
 * <h3>Producer Behavior (Fail-Fast)</h3>
 * <p>When the produce circuit is open, operations fail immediately instead of blocking the caller.</p>
 *
 * <h3>Consumer Behavior (Wait-Retry)</h3>
 * <p>When the consume circuit is open, operations wait and retry until the circuit allows calls again.</p>
 *
 * <h3>Multi-Tenant Support</h3>
 * <p>Circuit breakers are looked up per tenant, using the tenant ID from the supplier.</p>
 *
 * <p>Metadata operations (topic listing, lookup, creation and deletion) are delegated without
 * circuit breaker protection.</p>
 */
@Slf4j
public class CircuitBreakerBrokerClient implements JfbusBrokerClient {

    /**
     * All circuit breaker calls go to this delegate. Metadata operations bypass the breaker and
     * call it directly.
     */
    private final JfbusBrokerClient delegate;
    /**
     * Holds the breaker state per tenant and per operation type. Clients made by mutate share this
     * instance, so a circuit opened through one of them is open for all.
     */
    private final TenantCircuitBreakerRegistry registry;
    private final Supplier<String> tenantIdSupplier;
    private final CircuitBreakerConfig config;

    /**
     * Creates a CircuitBreakerBrokerClient with default configuration.
     *
     * @param delegate         The underlying broker client
     * @param tenantIdSupplier Supplier that returns the current tenant ID (may be null)
     */
    public CircuitBreakerBrokerClient(JfbusBrokerClient delegate, Supplier<String> tenantIdSupplier) {
        this(delegate, tenantIdSupplier, CircuitBreakerConfig.defaults());
    }

    /**
     * Creates a CircuitBreakerBrokerClient with custom configuration.
     *
     * @param delegate         The underlying broker client
     * @param tenantIdSupplier Supplier that returns the current tenant ID (may be null)
     * @param config           Circuit breaker configuration
     */
    public CircuitBreakerBrokerClient(JfbusBrokerClient delegate,
                                      Supplier<String> tenantIdSupplier,
                                      CircuitBreakerConfig config) {
        this.delegate = delegate;
        this.tenantIdSupplier = tenantIdSupplier;
        this.config = config;
        this.registry = new TenantCircuitBreakerRegistry(config);
    }

    /**
     * Creates a CircuitBreakerBrokerClient with custom config and shared registry.
     *
     * @param delegate         The underlying broker client
     * @param tenantIdSupplier Supplier that returns the current tenant ID (may be null)
     * @param registry         Shared tenant circuit breaker registry
     * @param config           Circuit breaker configuration
     */
    public CircuitBreakerBrokerClient(JfbusBrokerClient delegate,
                                      Supplier<String> tenantIdSupplier,
                                      TenantCircuitBreakerRegistry registry,
                                      CircuitBreakerConfig config) {
        this.delegate = delegate;
        this.tenantIdSupplier = tenantIdSupplier;
        this.registry = registry;
        this.config = config;
    }

    /**
     * The supplier is read on every call rather than once at construction, so each call uses the
     * tenant current at that moment. A null supplier always yields a null tenant ID.
     */
    private String getTenantId() {
        return tenantIdSupplier != null ? tenantIdSupplier.get() : null;
    }

    // =========================================================================
    // Produce Operations (Fail-Fast Strategy)
    // =========================================================================

    @Override
    public RegisterProducerResponse registerProducer(String namespace, String topicName,
                                                     RegisterProducerRequest request) {
        // Passes a null tenant, so only the supplier's tenant can select the circuit breaker.
        return registerProducer(namespace, topicName, request, null);
    }

    /**
     * The supplier's tenant takes precedence. The explicit tenant is used only when the supplier
     * is null or returns null.
     */
    @Override
    public RegisterProducerResponse registerProducer(String namespace, String topicName,
                                                     RegisterProducerRequest request, String tenant) {
        // Producer uses fail-fast strategy; the passed-in tenant is used only when the supplier yields none
        String effectiveTenant = getTenantId() == null ? tenant : getTenantId();
        return registry.executeWithFailFast(effectiveTenant, OperationType.PRODUCE,
                config, () -> delegate.registerProducer(namespace, topicName, request, effectiveTenant));
    }

    /**
     * The delegate call is wrapped in a value-returning lambda that returns null, because the
     * registry executes suppliers. A rejection or failure from the registry reaches the caller
     * unchanged.
     */
    @Override
    public <T, K> void send(String namespace, String topicName, List<OutgoingEvent<T, K>> events, long producerId) {
        // Producer uses fail-fast strategy
        registry.executeWithFailFast(getTenantId(), OperationType.PRODUCE, config,
                () -> {
                    delegate.send(namespace, topicName, events, producerId);
                    return null;
                });
    }

    // =========================================================================
    // Consume Operations (Wait-Retry Strategy)
    // =========================================================================

    @Override
    public RegisterConsumerResponse subscribe(String namespace, String subscription,
                                              RegisterConsumerRequest request) {
        // The registry's wait-retry can throw the checked InterruptedException. The interface
        // method does not declare it, so it is rethrown unchecked.
        try {
            // Consumer uses wait-retry strategy
            return registry.executeWithWaitRetry(getTenantId(), OperationType.CONSUME, config,
                    () -> delegate.subscribe(namespace, subscription, request));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code further up the stack can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for circuit breaker", e);
        }
    }

    /**
     * A long receive timeout keeps the delegate call inside the breaker for that whole duration.
     */
    @Override
    public List<EventToReceive> receive(String namespace, String subscription, long consumerId, int groupId,
                                        Duration timeout, Integer maxBatchSize, Integer minBatchSize, Duration ackTimeout) {
        try {
            // Consumer uses wait-retry strategy
            return registry.executeWithWaitRetry(getTenantId(), OperationType.CONSUME, config,
                    () -> delegate.receive(namespace, subscription, consumerId, groupId, timeout, maxBatchSize, minBatchSize, ackTimeout));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for circuit breaker", e);
        }
    }

    @Override
    public void acknowledge(String namespace, String subscription, long consumerId, String topic, int partition,
                            long eventId, boolean isLastInBatch, boolean negative) {
        // A lambda can only capture effectively final locals, so this holder carries the stale-ack
        // error out of the supplier. It keeps the last stale error seen.
        AtomicReference<RuntimeException> staleErr = new AtomicReference<>();
        try {
            // Consumer uses wait-retry strategy.
            // A stale-ack error is a per-event outcome, not a broker-side outage. It is caught inside
            // the supplier so the circuit breaker never counts it, then re-raised to the caller once
            // the circuit breaker call has returned.
            registry.executeWithWaitRetry(getTenantId(), OperationType.CONSUME, config,
                    () -> {
                        try {
                            delegate.acknowledge(namespace, subscription, consumerId, topic, partition,
                                    eventId, isLastInBatch, negative);
                        } catch (RuntimeException e) {
                            // Returning normally here makes the breaker record a success. A stale
                            // ack must never push the consume circuit toward open.
                            if (isStaleAckError(e)) {
                                log.debug("Stale ack error excluded from circuit breaker: {}", e.getMessage());
                                staleErr.set(e);
                                return null; // Success- circuit breaker ignores
                            }
                            throw e; // Real error - circuit breaker counts
                        }
                        return null;
                    });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for circuit breaker", e);
        }
        // The stale error is rethrown only after the breaker call has returned. The caller still
        // gets the original exception instance, and the breaker does not count it.
        if (staleErr.get() != null) {
            throw staleErr.get();
        }
    }

    /**
     * Returns true if the exception is a 400 or 404 client error whose body says the
     * subscription does not exist, i.e. stale client state rather than a broker-side outage.
     */
    static boolean isSubscriptionGoneError(Exception e) {
        // Only HttpClientErrorException is inspected. Server errors and other exception types
        // always return false here.
        if (e instanceof HttpClientErrorException httpErr) {
            if (httpErr.getStatusCode() != HttpStatus.BAD_REQUEST && httpErr.getStatusCode() != HttpStatus.NOT_FOUND) {
                return false;
            }
            // The body is lower-cased so the phrase match ignores case.
            String body = httpErr.getResponseBodyAsString().toLowerCase();
            return body.contains("does not exist");
        }
        return false;
    }

    /**
     * Stale when the subscription is gone (400 or 404 with "does not exist"), or when a 400 body
     * names a missing cursor or an unacknowledgeable last-consumed event. Everything else counts
     * as a real failure.
     */
    static boolean isStaleAckError(Exception e) {
        if (isSubscriptionGoneError(e)) {
            return true;
        }
        // Only the BadRequest subtype matches, so a 404 carrying cursor text is not treated as
        // stale.
        if (e instanceof HttpClientErrorException.BadRequest badRequest) {
            String body = badRequest.getResponseBodyAsString().toLowerCase();
            return body.contains("cannot find cursor") || body.contains("cannot acknowledge last consumed event");
        }
        return false;
    }

    /**
     * closeConsumer waits while the consume circuit is open, like the other consume operations.
     * Shutdown of a consumer can therefore block until the circuit allows calls.
     */
    @Override
    public void closeConsumer(String namespace, String subscription, String topicName, long consumerId) {
        try {
            // Consumer uses wait-retry strategy
            registry.executeWithWaitRetry(getTenantId(), OperationType.CONSUME, config,
                    () -> {
                        delegate.closeConsumer(namespace, subscription, topicName, consumerId);
                        return null;
                    });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for circuit breaker", e);
        }
    }

    @Override
    public boolean removeSubscription(String namespace, String subscriptionName) {
        try {
            // Consumer uses wait-retry strategy
            return registry.executeWithWaitRetry(getTenantId(), OperationType.CONSUME, config,
                    () -> delegate.removeSubscription(namespace, subscriptionName));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for circuit breaker", e);
        }
    }

    // =========================================================================
    // Metadata Operations (No Circuit Breaker)
    // =========================================================================

    @Override
    public List<TopicInfo> listTopics(String namespace, @Nullable String wildcard) {
        // Metadata calls never count toward any breaker and are never rejected by an open circuit.
        return delegate.listTopics(namespace, wildcard);
    }

    @Override
    public TopicInfo findTopicByName(String namespace, String topicName) {
        return delegate.findTopicByName(namespace, topicName);
    }

    @Override
    public TopicInfo createTopic(String namespace, String topicName, @Nullable Integer numPartitions) {
        return delegate.createTopic(namespace, topicName, numPartitions);
    }

    @Override
    public boolean deleteTopic(String namespace, String topicName) {
        return delegate.deleteTopic(namespace, topicName);
    }

    @Override
    public boolean deleteAllEvents(String namespace, String topicName) {
        return delegate.deleteAllEvents(namespace, topicName);
    }

    // =========================================================================
    // mutate (derived clients share this client's registry and configuration)
    // =========================================================================

    @Override
    public JfbusBrokerClient mutate(Map<String, String> extraHeaders) {
        // The derived client keeps this client's tenant supplier, registry and config. Only the
        // delegate's headers differ.
        return new CircuitBreakerBrokerClient(delegate.mutate(extraHeaders), tenantIdSupplier, registry, config);
    }

    @Override
    public JfbusBrokerClient mutate(Supplier<Map<String, String>> extraHeadersProvider) {
        return new CircuitBreakerBrokerClient(delegate.mutate(extraHeadersProvider), tenantIdSupplier, registry, config);
    }

    /**
     * Returns the circuit breaker registry.
     */
    public TenantCircuitBreakerRegistry getRegistry() {
        return registry;
    }

    /**
     * Returns the configuration used by this client.
     */
    public CircuitBreakerConfig getConfig() {
        return config;
    }

    /**
     * Checks if the produce circuit is open for the current tenant.
     *
     * @return true if the produce circuit is open
     */
    public boolean isProduceCircuitOpen() {
        // Reads state for the supplier's tenant only. An explicit tenant passed to
        // registerProducer is not considered here.
        return registry.isOpen(getTenantId(), OperationType.PRODUCE);
    }

    /**
     * Checks if the consume circuit is open for the current tenant.
     *
     * @return true if the consume circuit is open
     */
    public boolean isConsumeCircuitOpen() {
        return registry.isOpen(getTenantId(), OperationType.CONSUME);
    }
}
