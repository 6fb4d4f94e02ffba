package org.jalrenor.eventing.jfbus.client.retry;

import lombok.experimental.UtilityClass;

import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;

/**
 * Tells transient HTTP failures, worth retrying, from permanent ones.
 */
@UtilityClass
public class RetryableHttpClassifier {

    private static final int TOO_MANY_REQUESTS = 429;

    /**
     * Connection failures (ResourceAccessException), 5xx and 429 are transient; other 4xx and anything else are not.
     */
    public static boolean isRetryable(Throwable throwable) {
        if (throwable instanceof RestClientResponseException response) {
            int status = response.getStatusCode().value();
            return status >= 500 || status == TOO_MANY_REQUESTS;
        }
        return throwable instanceof ResourceAccessException;
    }
}
