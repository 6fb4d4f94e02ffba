package org.jalrenor.eventing.jfbus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.Message;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.jfbus.client.model.EventToReceive;

/**
 * Wraps one received event. The value and key are decoded on first access and then cached.
 */
@Getter
@Accessors(fluent = false)
public class JfbusIncomingEvent<T, K> implements IncomingEvent<T, K> {
    private final EventToReceive source;
    private final Instant clientPollTime;
    private final Consumer<IncomingEvent<T, K>> ackCallback;
    private final Class<T> valueClass;
    private final Class<K> keyClass;
    private ProtobufParser<T> protobufParser;
    /**
     * A null result is not cached, so a null payload or key is decoded again on every call.
     */
    private T cachedValue;
    private K cachedKey;
    @Setter
    private Instant consumerReceiveTime;
    @Setter
    private boolean lastInBatch;

    // ObjectMapper for converting Map to POJOs
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public JfbusIncomingEvent(EventToReceive source, Instant clientPollTime, Consumer<IncomingEvent<T, K>> ackCallback,
                              Class<T> valueClass, Class<K> keyClass) {
        this.source = source;
        this.clientPollTime = clientPollTime;
        this.ackCallback = ackCallback;
        this.valueClass = valueClass;
        this.keyClass = keyClass;
    }

    @Override
    public long getId() {
        return source.getId();
    }

    @Override
    public String getNamespace() {
        return source.getNamespace();
    }

    @Override
    public String getTopicName() {
        return source.getTopic();
    }

    @Override
    public Integer getPartition() {
        return source.getPartition();
    }

    @Override
    public int getRetryCount() {
        return source.getRetry();
    }

    @Override
    public Instant getBrokerPublishTime() {
        // Broker publish time and event time both come from the same eventTime field.
        return source.getEventTime() != null ? source.getEventTime().toInstant() : null;
    }

    @Override
    public Instant getClientPollTime() {
        return clientPollTime;
    }

    @Override
    public void acknowledge() {
        // For events built by JfbusEventConsumer, this callback is the consumer's acknowledge,
        // which also sends the lastInBatch flag.
        ackCallback.accept(this);
    }

    /**
     * Lazy initialization of protobuf parser using reflection.
     * The parser calls the static parseFrom(byte[]) method of the value class.
     */
    private ProtobufParser<T> getOrCreateProtobufParser() {
        if (protobufParser != null) {
            return protobufParser;
        }

        // The parser is created once per event, but parseFrom is looked up by reflection on every
        // call. For non-Message classes the byte array is returned as T without any check; for a
        // Message class a failed parse is thrown with its cause.
        protobufParser = data -> {
            // Only protobuf message classes are parsed
            if (Message.class.isAssignableFrom(valueClass)) {
                try {
                    Method parseFromMethod = valueClass.getMethod("parseFrom", byte[].class);
                    // parseFrom is static, so invoke receives a null target.
                    return (T) parseFromMethod.invoke(null, data);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Cannot parse payload as " + valueClass.getName(), e);
                }
            }
            // Not a protobuf class, return raw bytes
            return (T) data;
        };

        return protobufParser;
    }

    @Override
    public T getValue() {
        if (cachedValue != null) {
            return cachedValue;
        }

        // Decoding depends on the runtime payload type: a JSON Map is converted with Jackson,
        // byte[] goes to the protobuf parser, a String is base64 data, and anything else is cast
        // to T unchecked.
        Object payload = source.getPayload();
        if (payload instanceof Map) {
            // Server returns JSON as Map, convert to target POJO/type
            @SuppressWarnings("unchecked")
            Map<String, Object> mapPayload = (Map<String, Object>) payload;
            cachedValue = objectMapper.convertValue(mapPayload, valueClass);
        } else if (payload instanceof byte[]) {
            // For protobuf messages (received as byte[]), deserialize using protobuf parser
            ProtobufParser<T> parser = getOrCreateProtobufParser();
            cachedValue = parser.parseFrom((byte[]) payload);
        } else if (payload instanceof String) {
            // Strings carry base64 encoded binary data
            byte[] bytes = Base64.getDecoder().decode((String) payload);
            // The decode above throws IllegalArgumentException when the string is not valid
            // base64.
            if (valueClass == byte[].class) {
                // Return raw bytes
                cachedValue = (T) bytes;
            } else {
                // Assume protobuf message
                ProtobufParser<T> parser = getOrCreateProtobufParser();
                cachedValue = parser.parseFrom(bytes);
            }
        } else {
            cachedValue = (T) payload;
        }
        return cachedValue;
    }

    @Override
    public K getKey() {
        // A Map key is converted into keyClass with Jackson. Any other key is cast to K unchecked.
        if (cachedKey == null) {
            Object key = source.getKey();
            if (key instanceof Map) {
                // Convert Map to POJO
                cachedKey = objectMapper.convertValue(key, keyClass);
            } else {
                cachedKey = (K) key;
            }
        }
        return cachedKey;
    }

    @Override
    public Map<String, Object> getProperties() {
        return source.getProperties();
    }

    @Override
    public Instant getEventTime() {
        return source.getEventTime() != null ? source.getEventTime().toInstant() : null;
    }

    @FunctionalInterface
    public interface ProtobufParser<T> {
        T parseFrom(byte[] data);
    }
}
