/*
 * Tests DefaultProducerRegistry against an EventsApi whose registerProducer is overridden. The
 * registry must register a producer once per namespace, topic and tenant, keep a bounded number of
 * them and drop the least recently used, and it must not keep a registration that failed.
 */
package org.jalrenor.eventing.jfbus.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.jfbus.client.api.EventsApi;
import org.jalrenor.jfbus.client.model.RegisterProducerRequest;
import org.jalrenor.jfbus.client.model.RegisterProducerResponse;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.ResourceAccessException;

class DefaultProducerRegistryTest {

    /** Answers registrations with increasing ids and fails while told to. */
    private static class CountingApi extends EventsApi {
        /**
         * Request names in registration order; the list's size after adding is the id returned, so
         * the n-th successful registration gets producer id n.
         */
        final List<String> names = new ArrayList<>();
        boolean failing;

        @Override
        public RegisterProducerResponse registerProducer(String namespace, String topicName,
                                                         RegisterProducerRequest request, String tenant) {
            // The throw comes before names grows, so a failed call uses up no id.
            if (failing) {
                throw new ResourceAccessException("down");
            }
            names.add(request.getName());
            return new RegisterProducerResponse().producer((long) names.size()).topic(1).partitions(1);
        }
    }

    @Test
    void evictsTheLeastRecentlyUsedRegistration() {
        CountingApi api = new CountingApi();
        // Capacity 2: a registers (id 1), then b (id 2); a is a hit and becomes most recent; c (id
        // 3) evicts b; a is still cached, so only three names reach the API, with a null tenant
        // written as an empty prefix.
        DefaultProducerRegistry registry = new DefaultProducerRegistry(api, 2);

        registry.getOrRegister("ns", "a", "t1");
        registry.getOrRegister("ns", "b", null);
        registry.getOrRegister("ns", "a", "t1");
        registry.getOrRegister("ns", "c", null);
        registry.getOrRegister("ns", "a", "t1");
        assertEquals(List.of("t1:ns:a", ":ns:b", ":ns:c"), api.names);

        // b was evicted, so asking for it again registers it anew as id 4.
        assertEquals(4, registry.getOrRegister("ns", "b", null).producerId());
    }

    @Test
    void doesNotCacheAFailedRegistration() {
        CountingApi api = new CountingApi();
        DefaultProducerRegistry registry = new DefaultProducerRegistry(api);

        api.failing = true;
        assertThrows(ResourceAccessException.class, () -> registry.getOrRegister("ns", "a", null));
        api.failing = false;
        // Id 1 shows that the failed attempt was neither cached nor counted and that the second
        // call reached the API.
        assertEquals(1, registry.getOrRegister("ns", "a", null).producerId());
    }
}
