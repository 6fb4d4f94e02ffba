/*
 * Exposes topic administration by passing each lookup, wildcard listing, creation and deletion
 * call to the single broker client it is built with, returning that client's results directly
 * except for the wildcard listing, which is turned into a set.
 */
package org.jalrenor.eventing.jfbus;

import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.jalrenor.eventing.admin.EventingAdminClient;
import org.jalrenor.eventing.admin.TopicInfo;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@RequiredArgsConstructor
public class JfbusAdminClient implements EventingAdminClient {

    JfbusBrokerClient brokerClient;

    @Override
    public TopicInfo findTopic(String namespace, String name) {
        return brokerClient.findTopicByName(namespace, name);
    }

    @Override
    public Set<TopicInfo> findTopicsByWildcard(String namespace, String wildcard) {
        // Set.copyOf gives an unmodifiable set in which duplicate topics collapse; a null list or
        // null element throws NullPointerException.
        return Set.copyOf(brokerClient.listTopics(namespace, wildcard));
    }

    @Override
    public TopicInfo createTopic(String namespace, String name, Integer numPartitions) {
        return brokerClient.createTopic(namespace, name, numPartitions);
    }

    @Override
    public boolean deleteTopic(String namespace, String name) {
        return brokerClient.deleteTopic(namespace, name);
    }

    @Override
    public boolean deleteAllEvents(String namespace, String forTopic) {
        return brokerClient.deleteAllEvents(namespace, forTopic);
    }
}
