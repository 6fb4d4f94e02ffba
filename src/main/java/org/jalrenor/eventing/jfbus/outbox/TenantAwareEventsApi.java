package org.jalrenor.eventing.jfbus.outbox;

import java.io.IOException;
import java.util.List;

import org.jalrenor.eventing.jfbus.client.EventCountHeaderInterceptor;
import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.jalrenor.jfbus.client.model.EventToSend;
import org.jalrenor.jfbus.client.model.RegisterProducerRequest;
import org.jalrenor.jfbus.client.model.RegisterProducerResponse;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Custom EventsApi that supports multi-tenancy.
 * The tenant ID is stored in a ThreadLocal for the duration of each method call
 * (which executes synchronously), and a shared ClientHttpRequestInterceptor
 * reads it at request-send time to add the X-JFrog-Tenant-Id header.
 */
public class TenantAwareEventsApi extends EventsApi {
    private static final String TENANT_ID_HEADER = "X-JFrog-Tenant-Id";
    private static final String DEFAULT_TENANT = "*";

    /**
     * Static and per-thread: the interceptor sees the tenant only if the HTTP call runs on the
     * caller's thread inside these methods.
     */
    private static final ThreadLocal<String> CURRENT_TENANT = new ThreadLocal<>();

    public TenantAwareEventsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Publish events with tenant ID support.
     * Sets the tenant in ThreadLocal so the interceptor adds the header.
     * Also declares the batch size via EventCountHeaderInterceptor.
     */
    @Override
    public List<Long> publishEvents(String namespace, String topicName, List<EventToSend> eventToSend, Long producer, String tenant) {
        // A null tenant becomes "*", so calls through this class always carry a tenant header.
        String effectiveTenant = (tenant != null) ? tenant : DEFAULT_TENANT;
        CURRENT_TENANT.set(effectiveTenant);
        // The batch-size scope closes before the finally block clears the tenant.
        try (EventCountHeaderInterceptor.Scope ignored =
                    EventCountHeaderInterceptor.withBatchSize(eventToSend.size())) {
            // The tenant reaches the server through the interceptor's header; the super call's own
            // tenant argument is passed as null.
            return super.publishEvents(namespace, topicName, eventToSend, producer, null);
        } finally {
            // Cleared in finally so a reused thread does not carry this tenant into a later
            // request, even when the call throws.
            CURRENT_TENANT.remove();
        }
    }

    /**
     * Register producer with tenant ID.
     */
    @Override
    public RegisterProducerResponse registerProducer(String namespace, String topicName,
                                                      RegisterProducerRequest registerProducerRequest, String tenant) {
        String effectiveTenant = (tenant != null) ? tenant : DEFAULT_TENANT;
        CURRENT_TENANT.set(effectiveTenant);
        try {
            return super.registerProducer(namespace, topicName, registerProducerRequest, null);
        } finally {
            CURRENT_TENANT.remove();
        }
    }

    /**
     * ClientHttpRequestInterceptor that adds X-JFrog-Tenant-Id header for every request.
     * Reads the tenant from ThreadLocal at request-send time (inside the synchronous
     * HTTP call on the caller's thread).
     */
    public static class TenantHeaderInterceptor implements ClientHttpRequestInterceptor {
        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
            String tenant = CURRENT_TENANT.get();
            // Requests sent outside publishEvents or registerProducer get no tenant header.
            if (tenant != null) {
                request.getHeaders().set(TENANT_ID_HEADER, tenant);
            }
            return execution.execute(request, body);
        }
    }
}
