package org.jalrenor.eventing.jfbus.client;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jalrenor.eventing.admin.TopicInfo;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.jfbus.client.model.EventToReceive;
import org.jalrenor.jfbus.client.model.RegisterConsumerRequest;
import org.jalrenor.jfbus.client.model.RegisterConsumerResponse;
import org.jalrenor.jfbus.client.model.RegisterProducerRequest;
import org.jalrenor.jfbus.client.model.RegisterProducerResponse;
import org.springframework.lang.Nullable;

/**
 * JFBus Broker API client.
 */
public interface JfbusBrokerClient {

    /**
     * Header-carrying variants of this client. One takes a fixed header map, the other a supplier
     * of header maps.
     */
    JfbusBrokerClient mutate(Map<String, String> headers);

    JfbusBrokerClient mutate(Supplier<Map<String, String>> headerSupplier);


    // ---------- Producer ----------
    RegisterProducerResponse registerProducer(String namespace, String topic, RegisterProducerRequest request);

    /**
     * Same as the overload above, but with the tenant supplied by the caller.
     */
    RegisterProducerResponse registerProducer(String namespace, String topic, RegisterProducerRequest request, String tenant);

    <T,K> void send(String namespace, String topic, List<OutgoingEvent<T, K>> events, long producerId);


    // ---------- Consumer ----------
    RegisterConsumerResponse subscribe(String namespace, String subscription,
                                                      RegisterConsumerRequest request);

    /**
     * maxBatchSize and minBatchSize are boxed, so callers may pass null for them.
     */
    List<EventToReceive> receive(String namespace, String subscription, long consumerId, int groupId,
                                            Duration timeout, Integer maxBatchSize, Integer minBatchSize,
                                            Duration ackTimeout);

    /**
     * Acknowledges the event with the given id on the topic's partition. isLastInBatch marks the
     * last event of a polled batch; negative sends a negative acknowledgement.
     */
    void acknowledge(String namespace, String subscription, long consumerId, String topic, int partition,
                     long eventId, boolean isLastInBatch, boolean negative);

    void closeConsumer(String namespace, String subscription, String topic, long consumerId);


    // ---------- Cleanup ----------
    boolean removeSubscription(String namespace, String subscriptionName);


    // ---------- Topic ----------
    List<TopicInfo> listTopics(String namespace, @Nullable String wildcard);

    TopicInfo findTopicByName(String namespace, String topicName);

    /**
     * numPartitions may be null, as annotated.
     */
    TopicInfo createTopic(String namespace, String topicName, @Nullable Integer numPartitions);

    /**
     * The boolean result reports the outcome of the deletion.
     */
    boolean deleteTopic(String namespace, String topicName);

    boolean deleteAllEvents(String namespace, String topicName);
}
