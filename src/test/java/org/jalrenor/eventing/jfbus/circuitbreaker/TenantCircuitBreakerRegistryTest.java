/*
 * Checks two static rules used for broker calls: how long the backoff is for a given attempt, and
 * which HTTP errors from an acknowledgement count as stale, meaning the subscription or cursor is
 * gone.
 */
package org.jalrenor.eventing.jfbus.circuitbreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

class TenantCircuitBreakerRegistryTest {

    @Test
    void backoffDoublesPerAttemptUpToTheCap() {
        Duration base = Duration.ofMillis(100);
        Duration max = Duration.ofSeconds(1);

        // Attempt 1 gives the base. Each further attempt doubles it, so attempt 3 is 100 × 2² =
        // 400 ms. Attempt 5 would be 1600 ms and is capped at 1 s. Attempt 100 still returns the
        // cap. A base above the cap is capped even on attempt 1.
        assertEquals(base, TenantCircuitBreakerRegistry.geometricBackoff(base, 1, max));
        assertEquals(Duration.ofMillis(400), TenantCircuitBreakerRegistry.geometricBackoff(base, 3, max));
        assertEquals(max, TenantCircuitBreakerRegistry.geometricBackoff(base, 5, max));
        assertEquals(max, TenantCircuitBreakerRegistry.geometricBackoff(base, 100, max));
        assertEquals(max, TenantCircuitBreakerRegistry.geometricBackoff(Duration.ofSeconds(2), 1, max));
    }

    @Test
    void onlyGoneSubscriptionsAndLostCursorsAreStaleAcks() {
        // Only a 404 saying the subscription does not exist and a 400 saying the cursor can't be
        // found are stale. The same 404 with other text, the matching text under a 409, and a 502
        // server error are not.
        assertTrue(CircuitBreakerBrokerClient.isStaleAckError(clientError(HttpStatus.NOT_FOUND, "Subscription s does not exist")));
        assertTrue(CircuitBreakerBrokerClient.isStaleAckError(clientError(HttpStatus.BAD_REQUEST, "Cannot find cursor for t")));
        assertFalse(CircuitBreakerBrokerClient.isStaleAckError(clientError(HttpStatus.NOT_FOUND, "No such path")));
        assertFalse(CircuitBreakerBrokerClient.isStaleAckError(clientError(HttpStatus.CONFLICT, "does not exist")));
        assertFalse(CircuitBreakerBrokerClient.isStaleAckError(HttpServerErrorException.create(HttpStatus.BAD_GATEWAY,
                "", null, "does not exist".getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8)));
    }

    /**
     * The error text goes into the response body as UTF-8 bytes, with the status's reason phrase
     * as the status text.
     */
    private static HttpClientErrorException clientError(HttpStatus status, String body) {
        return HttpClientErrorException.create(status, status.getReasonPhrase(), null,
                body.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }
}
