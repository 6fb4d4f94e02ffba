// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing;

import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.jalrenor.eventing.consume.EventConsumerBase;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.produce.EventProducerBase;
import org.jalrenor.eventing.produce.EventProducerOptions;

/**
 * Base of a technology's client: creates producers and consumers through the technology's
 * construct methods and initializes them.
 */
public abstract class EventingClientBase implements EventingClientContext {

    private final String clientId = UUID.randomUUID().toString();

    @Override
    public String getClientId() {
        return clientId;
    }

    public abstract String getBrokerTechnology();

    public <T, K> EventProducerBase<T, K> createProducer(String namespace, String topicName, Class<T> valueClass,
                                                         Class<K> keyClass, Function<T, K> keyExtractor,
                                                         EventProducerOptions options) {
        EventProducerBase<T, K> producer = constructProducer(namespace, topicName, valueClass, keyClass, keyExtractor, options);
        producer.initialize();
        return producer;
    }

    public <T, K> EventConsumerBase<T, K> createConsumer(String namespace, Set<String> topics, boolean wildcard,
                                                         String subscription, Class<T> valueClass, Class<K> keyClass,
                                                         EventConsumerOptions options) {
        EventConsumerBase<T, K> consumer = constructConsumer(namespace, topics, wildcard, subscription, valueClass, keyClass, options);
        consumer.initialize();
        return consumer;
    }

    protected abstract <T, K> EventProducerBase<T, K> constructProducer(
            String namespace, String topicName, Class<T> valueClass, Class<K> keyClass,
            Function<T, K> keyExtractor, EventProducerOptions options);

    protected abstract <T, K> EventConsumerBase<T, K> constructConsumer(
            String namespace, Set<String> topics, boolean wildcard, String subscription,
            Class<T> valueClass, Class<K> keyClass, EventConsumerOptions options);
}
