package org.jalrenor.eventing.jfbus.producer;

/**
 * Registry for managing JFBus producer registrations.
 *
 * <p>The registry maintains an in-memory cache of producer registrations to avoid
 * repeated API calls to JFBus.
 *
 * <p>Implementations must be thread-safe for concurrent access.
 */
public interface ProducerRegistry {

    /**
     * Get or register a producer for the given topic and tenant.
     * If not already cached, the producer is registered with JFBus and cached.
     *
     * <p><strong>Important:</strong> The tenant parameter must be explicitly passed each time.
     * If null, it indicates no tenant context. The implementation
     * must not cache or persist the tenant state across calls.
     *
     * @param namespace Topic namespace
     * @param topicName Topic name
     * @param tenant Tenant context (null for no tenant)
     * @return Producer registration details
     * @throws IllegalStateException if registration fails
     */
    ProducerRegistration getOrRegister(String namespace, String topicName, String tenant);

    /**
     * Pre-register a producer (warm up cache).
     * This is a convenience method that ensures the producer is registered and cached.
     *
     * <p><strong>Important:</strong> The tenant parameter must be explicitly passed each time.
     * If null, it indicates no tenant context.
     *
     * @param namespace Topic namespace
     * @param topicName Topic name
     * @param tenant    Tenant context (null for no tenant)
     * @return Producer registration details
     */
    default ProducerRegistration preRegister(String namespace, String topicName, String tenant) {
        // Delegates to getOrRegister and behaves the same way, exceptions included. If the key is
        // already cached, the cached registration is returned without calling JFBus. A failed
        // registration propagates rather than being swallowed, so callers warming up at startup
        // see the failure.
        return getOrRegister(namespace, topicName, tenant);
    }
}
