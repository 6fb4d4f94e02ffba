package org.jalrenor.eventing.jfbus.client;

import java.io.IOException;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * HTTP client interceptor that adds the {@code X-JFrog-Event-Count} header to outgoing requests.
 * The batch size is set via a {@link ThreadLocal} before sending a batch, and the header is
 * automatically added when the request passes through this interceptor.
 */
public final class EventCountHeaderInterceptor implements ClientHttpRequestInterceptor {

    public static final String HEADER_NAME = "X-JFrog-Event-Count";

    /**
     * Per-thread value. Requests sent from a thread other than the one that opened the scope carry
     * no header.
     */
    private static final ThreadLocal<Integer> CURRENT_BATCH_SIZE = new ThreadLocal<>();

    /**
     * Set the batch size for the current thread's outgoing requests until the returned scope is closed.
     * The header {@link #HEADER_NAME} will be added automatically by the interceptor.
     *
     * @param batchSize number of events in the batch
     * @return a scope that restores the previous batch size on close
     */
    public static Scope withBatchSize(int batchSize) {
        // The previous value is kept so that closing a nested scope restores the outer batch size
        // instead of clearing it.
        Integer previous = CURRENT_BATCH_SIZE.get();
        CURRENT_BATCH_SIZE.set(batchSize);
        return () -> {
            if (previous == null) {
                // Removing the value, rather than leaving it set, means pooled threads carry no
                // stale count into later requests.
                CURRENT_BATCH_SIZE.remove();
            } else {
                CURRENT_BATCH_SIZE.set(previous);
            }
        };
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        Integer count = CURRENT_BATCH_SIZE.get();
        if (count != null) {
            // A header already present on the request wins. Example: inside withBatchSize(25) the
            // header value is "25".
            request.getHeaders().putIfAbsent(HEADER_NAME, List.of(count.toString()));
        }
        return execution.execute(request, body);
    }

    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
