/*
 * Creates Jfbus producers and consumers on top of one broker client, wrapped so that requests
 * carry a client ID header and, when a tenant resolves, a tenant header. Both kinds get a default
 * namespace when none is given, and producers also receive the optional shared producer registry
 * and the tenant read at creation time.
 */
package org.jalrenor.eventing.jfbus;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.EventingClientBase;
import org.jalrenor.eventing.consume.EventConsumerBase;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.eventing.produce.EventProducerBase;
import org.jalrenor.eventing.produce.EventProducerOptions;

@Slf4j
public class JfbusEventingClient extends EventingClientBase {

    public static final String TECHNOLOGY_NAME = "jfbus";

    public static final String DEFAULT_NAMESPACE = "default";

    /**
     * The header supplier adds this only for a non-null, non-empty tenant ID.
     */
    private static final String TENANT_ID_HEADER = "X-JFrog-Tenant-Id";

    @Getter(AccessLevel.PROTECTED)
    private final JfbusBrokerClient brokerClient;

    private final TenantContextProvider tenantContextProvider;

    private final ProducerRegistry producerRegistry;

    public JfbusEventingClient(JfbusBrokerClient brokerClient) {
        this(brokerClient, null, null);
    }

    public JfbusEventingClient(JfbusBrokerClient brokerClient, TenantContextProvider tenantContextProvider) {
        this(brokerClient, tenantContextProvider, null);
    }

    public JfbusEventingClient(JfbusBrokerClient brokerClient, TenantContextProvider tenantContextProvider,
                               ProducerRegistry producerRegistry) {
        this.tenantContextProvider = tenantContextProvider;
        this.producerRegistry = producerRegistry;
        // The supplier builds a new map each time it is called, so it reads the client ID and
        // tenant at that moment rather than at construction.
        this.brokerClient = brokerClient.mutate(() -> {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-JFEVT-CLIENT", getClientId());
            String tenantId = resolveTenantId();
            if (tenantId != null && !tenantId.isEmpty()) {
                headers.put(TENANT_ID_HEADER, tenantId);
            }
            return headers;
        });
    }

    /**
     * Returns null when there is no provider, the provider is disabled, or getTenantId throws; the
     * exception is only logged at debug level.
     */
    private String resolveTenantId() {
        if (tenantContextProvider != null && tenantContextProvider.isEnabled()) {
            try {
                return tenantContextProvider.getTenantId();
            } catch (Exception e) {
                log.debug("Could not resolve tenant id; proceeding without one", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public String getBrokerTechnology() {
        return TECHNOLOGY_NAME;
    }

    @Override
    protected <T, K> EventProducerBase<T, K> constructProducer(
            String namespace, String topicName, Class<T> valueClass, Class<K> keyClass,
            Function<T, K> keyExtractor, EventProducerOptions options) {
        // A null or empty namespace becomes "default", and constructConsumer does the same.
        if (namespace == null || namespace.isEmpty()) {
            namespace = DEFAULT_NAMESPACE;
        }

        String tenant = getTenantFromContext();

        return new JfbusEventProducer<>(brokerClient, this, namespace, topicName, valueClass, keyClass, keyExtractor, options,
                producerRegistry, tenant);
    }

    /**
     * Unlike resolveTenantId, this lets an exception from getTenantId propagate out of
     * constructProducer and passes an empty ID to the producer unchanged.
     */
    private String getTenantFromContext() {
        String tenant = null;
        if (tenantContextProvider != null && tenantContextProvider.isEnabled()) {
            tenant = tenantContextProvider.getTenantId();
        }
        return tenant;
    }

    @Override
    protected <T, K> EventConsumerBase<T, K> constructConsumer(
            String namespace, Set<String> topics, boolean wildcard, String subscription,
            Class<T> valueClass, Class<K> keyClass, EventConsumerOptions options) {
        if (namespace == null || namespace.isEmpty()) {
            namespace = DEFAULT_NAMESPACE;
        }
        // Consumers receive neither the producer registry nor a tenant value.
        return new JfbusEventConsumer<>(
                brokerClient, this, namespace, topics, wildcard, subscription, valueClass, keyClass, options
        );
    }
}
