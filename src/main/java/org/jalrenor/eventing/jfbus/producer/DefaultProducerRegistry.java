package org.jalrenor.eventing.jfbus.producer;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.TenantAwareEventsApi;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.jalrenor.jfbus.client.model.RegisterProducerRequest;
import org.jalrenor.jfbus.client.model.RegisterProducerResponse;

/**
 * Default implementation of ProducerRegistry that uses JFBus Events API
 * and maintains an in-memory LRU cache of producer registrations.
 *
 * <p>Thread-safe for concurrent access using java.util.LinkedHashMap with
 * access-order mode and synchronization.
 */
@Slf4j
public class DefaultProducerRegistry implements ProducerRegistry {

    private static final int DEFAULT_MAX_CACHE_SIZE = 1000;
    private static final String DEFAULT_CLIENT_NAME = "jfrog-eventing-client";

    private final EventsApi eventsApi;
    private final String clientName;
    /**
     * Access-ordered LinkedHashMap. Every access to it, including get, must hold this map's
     * monitor.
     */
    private final Map<String, ProducerRegistration> cache;

    /**
     * Create a new DefaultProducerRegistry with default max cache size.
     *
     * @param eventsApi JFBus Events API client
     */
    public DefaultProducerRegistry(EventsApi eventsApi) {
        this(eventsApi, null, DEFAULT_MAX_CACHE_SIZE);
    }

    /**
     * Create a new DefaultProducerRegistry with custom max cache size.
     *
     * @param eventsApi    JFBus Events API client
     * @param maxCacheSize Maximum number of entries in the producer cache
     */
    public DefaultProducerRegistry(EventsApi eventsApi, int maxCacheSize) {
        this(eventsApi, null, maxCacheSize);
    }

    /**
     * Create a new DefaultProducerRegistry with default max cache size and custom client name.
     *
     * @param eventsApi  JFBus Events API client
     * @param clientName Client identifier
     */
    public DefaultProducerRegistry(EventsApi eventsApi, String clientName) {
        this(eventsApi, clientName, DEFAULT_MAX_CACHE_SIZE);
    }

    /**
     * Create a new DefaultProducerRegistry with custom client name and max cache size.
     *
     * @param eventsApi    JFBus Events API client
     * @param clientName   Client identifier
     * @param maxCacheSize Maximum number of entries in the producer cache
     */
    public DefaultProducerRegistry(EventsApi eventsApi, String clientName, int maxCacheSize) {
        this.eventsApi = eventsApi;
        this.clientName = (clientName != null && !clientName.isBlank())
            ? clientName
            : DEFAULT_CLIENT_NAME;
        // A maxCacheSize of zero or less evicts each entry right after insertion, so every call
        // registers with JFBus again.
        this.cache = createLruCache(maxCacheSize);

        log.info("Created ProducerRegistry with client name: {}, max cache size: {}", this.clientName, maxCacheSize);
    }

    @Override
    public ProducerRegistration getOrRegister(String namespace, String topicName, String tenant) {
        String cacheKey = buildCacheKey(namespace, topicName, tenant);

        // Synchronize on the cache for thread-safe access
        synchronized (cache) {
            // Check cache first
            ProducerRegistration cached = cache.get(cacheKey);
            if (cached != null) {
                return cached;
            }

            // Not in cache, register with JFBus
            ProducerRegistration registration = registerProducer(namespace, topicName, tenant, cacheKey);
            // This is reached only when registration returned normally. Failures throw before this
            // put, so they are never cached and the next call retries.
            cache.put(cacheKey, registration);

            log.debug("Registered and cached producer for topic {}: producerId={}, topicId={}, partitions={}",
                cacheKey, registration.producerId(), registration.topicId(), registration.partitions());

            return registration;
        }
    }

    /**
     * Register a producer with JFBus.
     *
     * @param namespace Topic namespace
     * @param topicName Topic name
     * @param tenant    Tenant ID (optional)
     * @param cacheKey  Cache key, also used as the producer name
     * @return Producer registration
     */
    private ProducerRegistration registerProducer(String namespace, String topicName, String tenant, String cacheKey) {
        log.debug("Registering producer with JFBus: namespace={}, topicName={}, tenant={}, cacheKey={}",
            namespace, topicName, tenant, cacheKey);

        // The producer name is the cache key. For example, tenant "t1", namespace "ns" and topic
        // "orders" give "t1:ns:orders"; with no tenant the name is ":ns:orders".
        RegisterProducerRequest request = new RegisterProducerRequest()
            .client(clientName)
            .name(cacheKey);

        RegisterProducerResponse response;
        // Only a TenantAwareEventsApi receives the tenant. Any other EventsApi gets null, so the
        // tenant then appears only in the producer name.
        try {
            // Pass tenant as a separate parameter when the API supports it
            if (eventsApi instanceof TenantAwareEventsApi tenantAwareApi) {
                response = tenantAwareApi.registerProducer(namespace, topicName, request, tenant);
            } else {
                // Fallback for non-tenant-aware API implementations
                response = eventsApi.registerProducer(namespace, topicName, request, null);
            }
        } catch (Exception e) {
            log.error("Failed to register producer for {}: {} - {}",
                cacheKey, e.getClass().getSimpleName(), e.getMessage());
            // The exception is rethrown unchanged after logging, so getOrRegister caches nothing
            // and the caller sees the original exception.
            throw e;
        }

        // Only the producer id is checked; topic and partitions are copied as returned.
        if (response == null || response.getProducer() == null) {
            log.error("Received null response when registering producer for {}", cacheKey);
            throw new IllegalStateException("Failed to register producer for " + cacheKey + ": received null response");
        }

        log.debug("Producer registration successful: producerId={}, topicId={}, partitions={}",
            response.getProducer(), response.getTopic(), response.getPartitions());

        return new ProducerRegistration(
            response.getProducer(),
            response.getTopic(),
            response.getPartitions()
        );
    }

    /**
     * Build a cache key from namespace, topic name, and tenant.
     * Format: tenant:namespace:topicName (tenant is empty when null)
     */
    private String buildCacheKey(String namespace, String topicName, String tenant) {
        return (tenant != null ? tenant : "") + ":" + namespace + ":" + topicName;
    }

    /**
     * Create an LRU cache using java.util.LinkedHashMap with access-order.
     *
     * @param maxSize Maximum size before eviction
     * @return LRU cache map
     */
    private Map<String, ProducerRegistration> createLruCache(int maxSize) {
        // The third argument true selects access order: get moves an entry to the tail, so the
        // head is the least recently used. removeEldestEntry runs after each put. With maxSize
        // 1000, the 1001st distinct key evicts that head.
        return new LinkedHashMap<String, ProducerRegistration>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ProducerRegistration> eldest) {
                boolean shouldRemove = size() > maxSize;
                if (shouldRemove) {
                    log.debug("Evicting producer registration from cache: {} (producerId={}, topicId={})",
                        eldest.getKey(),
                        eldest.getValue().producerId(),
                        eldest.getValue().topicId());
                }
                return shouldRemove;
            }
        };
    }
}
