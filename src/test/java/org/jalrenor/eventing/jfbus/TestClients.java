package org.jalrenor.eventing.jfbus;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxProcessorConfiguration;
import org.jalrenor.jfbus.broker.JfbusBrokerStandIn;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.springframework.web.client.RestClient;

/**
 * Clients wired as an application wires them, pointed at a broker stand-in.
 */
public final class TestClients {

    private TestClients() {
    }

    public static JfbusBrokerRestClient brokerClient(JfbusBrokerStandIn broker) {
        return new JfbusBrokerRestClient(RestClient.builder().baseUrl(broker.url()).build());
    }

    /** The events API that OutboxProcessorConfiguration builds, with its property defaults. */
    public static EventsApi tenantAwareApi(JfbusBrokerStandIn broker) {
        // Passes the same values the configuration's properties default to, so the tests drive the
        // client an application gets without extra settings.
        return new OutboxProcessorConfiguration().outboxEventsApi(broker.url(), 100, 20, "10s");
    }

    public static TenantContextProvider tenant(String tenantId) {
        // Reports itself as enabled and returns whatever id it was given, including null.
        return new TenantContextProvider() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public String getTenantId() {
                return tenantId;
            }
        };
    }
}
