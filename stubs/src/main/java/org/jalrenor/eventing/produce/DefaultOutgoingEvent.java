// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.produce;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A mutable outgoing event that is its own builder.
 */
@Getter
public class DefaultOutgoingEvent<T, K> implements OutgoingEvent<T, K>,
        OutgoingEventBuilder<DefaultOutgoingEvent<T, K>, T, K> {

    private T value;
    private K key;
    private LocalDateTime eventTime;
    private Map<String, Object> properties;

    @Override
    public DefaultOutgoingEvent<T, K> setValue(T value) {
        this.value = value;
        return this;
    }

    @Override
    public DefaultOutgoingEvent<T, K> setKey(K key) {
        this.key = key;
        return this;
    }

    @Override
    public DefaultOutgoingEvent<T, K> setEventTime(LocalDateTime eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    @Override
    public DefaultOutgoingEvent<T, K> addProperty(String name, Object value) {
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        properties.put(name, value);
        return this;
    }

    @Override
    public DefaultOutgoingEvent<T, K> addProperties(Map<String, Object> added) {
        added.forEach(this::addProperty);
        return this;
    }

    @Override
    public DefaultOutgoingEvent<T, K> clearProperties() {
        properties = new LinkedHashMap<>();
        return this;
    }
}
