package org.jalrenor.eventing.jfbus;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.jfbus.client.EventCountHeaderInterceptor;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.jfbus.client.JfbusClientObjectMappers;
import org.jalrenor.eventing.jfbus.outbox.TenantAwareEventsApi;
import org.jalrenor.jfbus.broker.JfbusBrokerStandIn;
import org.jalrenor.jfbus.client.ApiClient;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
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

    /** The events API as OutboxProcessorConfiguration builds it. */
    public static TenantAwareEventsApi tenantAwareApi(JfbusBrokerStandIn broker) {
        DateFormat dateFormat = ApiClient.createDefaultDateFormat();
        ObjectMapper mapper = JfbusClientObjectMappers.createApiMapper(dateFormat);
        RestClient restClient = RestClient.builder()
                .baseUrl(broker.url())
                .requestInterceptor(new TenantAwareEventsApi.TenantHeaderInterceptor())
                .requestInterceptor(new EventCountHeaderInterceptor())
                .messageConverters(converters -> converters.addFirst(new MappingJackson2HttpMessageConverter(mapper)))
                .build();
        ApiClient apiClient = new ApiClient(restClient, mapper, dateFormat);
        apiClient.setBasePath("/");
        return new TenantAwareEventsApi(apiClient);
    }

    public static TenantContextProvider tenant(String tenantId) {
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
