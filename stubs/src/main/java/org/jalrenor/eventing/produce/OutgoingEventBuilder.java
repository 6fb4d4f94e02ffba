// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.produce;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * Fills an outgoing event while a producer writes a value into it.
 */
public interface OutgoingEventBuilder<B extends OutgoingEventBuilder<B, T, K>, T, K> {

    B setValue(T value);

    B setKey(K key);

    B setEventTime(LocalDateTime eventTime);

    B addProperty(String name, Object value);

    B addProperties(Map<String, Object> properties);

    B clearProperties();

    Map<String, Object> getProperties();
}
