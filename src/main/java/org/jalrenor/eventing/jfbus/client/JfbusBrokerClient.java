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
    RegisterProducerResponse registerProducer(String tenantAccountName, String eventStoreName, RegisterProducerRequest request);

    /**
     * Same as the overload above, but with the producer id supplied by the caller.
     */
    RegisterProducerResponse registerProducer(String tenantName, String topicName, RegisterProducerRequest request, String producerId);

    <T,K> void send(String accountName, String batchTopicName, List<OutgoingEvent<T, K>> outgoingEvents, long chunksCount);


    // ---------- Consumer ----------
    RegisterConsumerResponse subscribe(String tenant, String topicName,
                                                      RegisterConsumerRequest request);

    /**
     * minMessages and minCumulativeSize are boxed, so callers may pass null for them.
     */
    List<EventToReceive> receive(String tenantName, String topicName, long partition, int skipMessages,
                                            Duration timeout, Integer minMessages, Integer minCumulativeSize,
                                            Duration windowTimeHint);

    /**
     * The flags control whether the offset moves and whether the processing offset is incremented
     * for this acknowledgement.
     */
    void acknowledge(String tenantName, String topicName, long partition, String subscription, int eventsCount,
                     long retrySeqVal, boolean moveOffset, boolean incrementProcessingOffset);

    void closeConsumer(String tenantName, String topicName, String subscriptionName, long partition);


    // ---------- Cleanup ----------
    boolean removeSubscription(String tenantName, String subscriptionName);


    // ---------- Topic ----------
    List<TopicInfo> listTopics(String tenantName, @Nullable String rtExt);

    TopicInfo findTopicByName(String tenantName, String topicName);

    /**
     * maxMessages may be null, as annotated.
     */
    TopicInfo createTopic(String tenantName, String topicName, @Nullable Integer maxMessages);

    /**
     * The boolean result reports the outcome of the deletion.
     */
    boolean deleteTopic(String tenantName, String topicName);

    boolean deleteAllEvents(String tenantName, String topicName);
}
