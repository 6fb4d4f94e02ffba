// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.admin;

import java.util.Set;

public interface EventingAdminClient {

    TopicInfo findTopic(String namespace, String name);

    Set<TopicInfo> findTopicsByWildcard(String namespace, String wildcard);

    TopicInfo createTopic(String namespace, String name, Integer numPartitions);

    boolean deleteTopic(String namespace, String name);

    boolean deleteAllEvents(String namespace, String forTopic);
}
