// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.produce;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * One event on its way to the broker.
 */
public interface OutgoingEvent<T, K> {

    T getValue();

    K getKey();

    Map<String, Object> getProperties();

    LocalDateTime getEventTime();
}
