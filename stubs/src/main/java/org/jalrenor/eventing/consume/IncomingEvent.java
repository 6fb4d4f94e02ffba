// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.consume;

import java.time.Instant;
import java.util.Map;

/**
 * One event as a consumer received it.
 */
public interface IncomingEvent<T, K> {

    long getId();

    String getNamespace();

    String getTopicName();

    Integer getPartition();

    int getRetryCount();

    Instant getBrokerPublishTime();

    Instant getClientPollTime();

    Instant getEventTime();

    T getValue();

    K getKey();

    Map<String, Object> getProperties();

    void acknowledge();
}
