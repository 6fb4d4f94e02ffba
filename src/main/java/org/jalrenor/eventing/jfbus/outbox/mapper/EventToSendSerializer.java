package org.jalrenor.eventing.jfbus.outbox.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Base64;

import org.jalrenor.eventing.jfbus.outbox.exception.OutboxException;
import org.jalrenor.jfbus.client.model.EventToSend;
import org.openapitools.jackson.nullable.JsonNullableModule;

/**
 * Serializer/deserializer for EventToSend objects to/from JSON byte arrays.
 *
 * Features:
 * - Configured Jackson ObjectMapper with JavaTime support and thread-safe
 * - Methods for serialize/deserialize with centralized error handling
 */
public final class EventToSendSerializer {

    /**
     * One mapper is shared by all threads; it is fully configured here before any use.
     */
    private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

    /**
     * Stored beside the fields of an event whose payload is text. Jackson writes text and byte[]
     * payloads alike, so without it text that happens to be valid Base64 would read back as bytes.
     */
    private static final String TEXT_PAYLOAD_FIELD = "payload-text";

    private EventToSendSerializer() {
        // Throwing also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Creates and configures a thread-safe ObjectMapper for JSON serialization.
     */
    private static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // JavaTimeModule is needed for java.time values such as the OffsetDateTime event time.
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(new JsonNullableModule());
        // Dates are written as ISO strings rather than numeric timestamps.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Records holding fields that this model lacks can still be read.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }

    /**
     * Serialize an EventToSend object to a JSON byte array.
     *
     * @param event the EventToSend object to serialize (can be null)
     * @return JSON byte array representation, or null if event is null
     * @throws OutboxException if serialization fails
     */
    public static byte[] serialize(EventToSend event) {
        if (event == null) {
            return null;
        }

        try {
            if (event.getPayload() instanceof String) {
                ObjectNode node = OBJECT_MAPPER.valueToTree(event);
                return OBJECT_MAPPER.writeValueAsBytes(node.put(TEXT_PAYLOAD_FIELD, true));
            }
            return OBJECT_MAPPER.writeValueAsBytes(event);
        } catch (Exception e) {
            throw new OutboxException("Failed to serialize EventToSend to JSON", e);
        }
    }

    /**
     * Deserialize a JSON byte array to an EventToSend object.
     *
     * @param data the JSON byte array (can be null or empty)
     * @return EventToSend object, or null if data is null or empty
     * @throws OutboxException if deserialization fails
     */
    public static EventToSend deserialize(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        try {
            JsonNode tree = OBJECT_MAPPER.readTree(data);
            EventToSend eventToSend = OBJECT_MAPPER.treeToValue(tree, EventToSend.class);
            // Normalization has to follow treeToValue because Jackson restores a byte[] payload only
            // as a Base64 string.
            normalizeDeserializedEvent(eventToSend, tree.path(TEXT_PAYLOAD_FIELD).asBoolean());
            return eventToSend;
        } catch (Exception e) {
            throw new OutboxException("Failed to deserialize EventToSend from JSON", e);
        }
    }

    /**
     * Normalize deserialized EventToSend to ensure consistency.
     * <p>
     * - Converts payload from Base64 String (JSON) back to byte[], unless it was stored as text
     * - Ensures empty properties Map is null, not empty Map
     *
     * @param eventToSend the event to normalize
     * @param textPayload whether the payload was stored as text
     */
    private static void normalizeDeserializedEvent(EventToSend eventToSend, boolean textPayload) {
        if (!textPayload) {
            convertPayloadFromBase64(eventToSend);
        }

        // Jackson deserializes "properties":{} as an empty HashMap; normalize it to null
        if (eventToSend.getProperties() != null && eventToSend.getProperties().isEmpty()) {
            eventToSend.setProperties(null);
        }
    }

    private static void convertPayloadFromBase64(EventToSend eventToSend) {
        Object payload = eventToSend.getPayload();
        // Jackson writes byte[] as Base64 text, so an Object payload reads back as a String;
        // decoding restores the bytes. Text that is not valid Base64 stays a String.
        if (payload instanceof String str) {
            try {
                byte[] decoded = Base64.getDecoder().decode(str);
                eventToSend.setPayload(decoded);
            } catch (IllegalArgumentException e) {
                // Payload is a plain String, not Base64 - safe to ignore
            }
        }
    }
}
