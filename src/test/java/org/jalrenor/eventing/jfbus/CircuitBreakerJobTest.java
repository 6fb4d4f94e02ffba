/*
 * Drives a circuit-breaking broker client through a broker outage and recovery. It checks the
 * following: 404 answers do not open the circuit; producers fail fast once their circuit is open;
 * that state is tracked per tenant; and consumers wait instead of failing until the broker
 * returns. The tenant comes from a mutable reference, so the test can switch tenants partway
 * through.
 */
package org.jalrenor.eventing.jfbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jalrenor.eventing.consume.EventConsumerBase;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.jfbus.circuitbreaker.CircuitBreakerBrokerClient;
import org.jalrenor.eventing.jfbus.circuitbreaker.CircuitBreakerConfig;
import org.jalrenor.eventing.produce.EventProducerBase;
import org.jalrenor.jfbus.broker.JfbusBrokerStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * The circuit breaker around a broker that goes down and comes back.
 */
class CircuitBreakerJobTest {

    /**
     * Two consecutive failures open a circuit, and it stays open for 1500 ms. Waits are retried at
     * 50 ms intervals, capped at 100 ms.
     */
    private static final CircuitBreakerConfig CONFIG = CircuitBreakerConfig.defaults()
            .withConsecutiveFailures(2)
            .withWaitDurationInOpenState(Duration.ofMillis(1500))
            .withWaitRetryInterval(Duration.ofMillis(50))
            .withMaxWaitRetryInterval(Duration.ofMillis(100));

    @Test
    void producersFailFastConsumersWaitAndStaleAcksDoNotCount() throws Exception {
        try (JfbusBrokerStandIn broker = JfbusBrokerStandIn.start(0)) {
            new JfbusAdminClient(TestClients.brokerClient(broker)).createTopic("cb", "orders", 1);
            AtomicReference<String> tenant = new AtomicReference<>("t1");
            CircuitBreakerBrokerClient breaker = new CircuitBreakerBrokerClient(TestClients.brokerClient(broker), tenant::get, CONFIG);
            JfbusEventingClient eventing = new JfbusEventingClient(breaker);
            EventProducerBase<byte[], String> producer = eventing.createProducer("cb", "orders", byte[].class, String.class, null, null);
            EventConsumerBase<byte[], String> consumer = eventing.createConsumer("cb", Set.of("orders"), false, "cb-sub",
                    byte[].class, String.class, new EventConsumerOptions());
            // The producer registration already carries tenant t1 as a query parameter before
            // anything is sent.
            assertTrue(broker.requests().stream().anyMatch(r -> r.uri().equals("/events/producer/cb/orders?tenant=t1")));

            for (int i = 0; i < 3; i++) {
                // Three 404 answers exceed the two-failure threshold, yet the consume circuit
                // stays closed, so client errors are not counted as failures.
                assertThrows(HttpClientErrorException.NotFound.class, () -> breaker.acknowledge("cb", "gone", 1, "orders", 0, 1, true, false));
            }
            assertFalse(breaker.isConsumeCircuitOpen());

            broker.stop();
            assertThrows(ResourceAccessException.class, () -> producer.send(new byte[]{1}));
            // Each send that reaches a stopped broker fails with a connection error. The loop
            // stops as soon as the circuit opens, with a limit of ten attempts.
            for (int i = 0; i < 10 && !breaker.isProduceCircuitOpen(); i++) {
                assertThrows(ResourceAccessException.class, () -> producer.send(new byte[]{1}));
            }
            // With the circuit open, the send is refused before any request is made.
            assertThrows(CallNotPermittedException.class, () -> producer.send(new byte[]{1}));
            tenant.set("t2");
            // Switching to tenant t2 shows a closed produce circuit, so an open circuit for t1
            // does not carry over to another tenant.
            assertFalse(breaker.isProduceCircuitOpen());

            for (int i = 0; i < 10 && !breaker.isConsumeCircuitOpen(); i++) {
                assertThrows(ResourceAccessException.class, () -> consumer.poll(Duration.ZERO, 10));
            }
            assertTrue(breaker.isConsumeCircuitOpen());
            // With the consume circuit open, poll blocks rather than throwing, so it is run
            // asynchronously. After 200 ms it is still pending.
            CompletableFuture<List<IncomingEvent<byte[], String>>> waiting =
                    CompletableFuture.supplyAsync(() -> consumer.poll(Duration.ofSeconds(2), 10));
            Thread.sleep(200);
            assertFalse(waiting.isDone());

            broker.start();
            // Tenant t2's produce circuit is closed, so this send reaches the restarted broker.
            // The waiting poll then returns that one event.
            producer.send(new byte[]{7});
            assertEquals(1, waiting.get(10, TimeUnit.SECONDS).size());
        }
    }
}
