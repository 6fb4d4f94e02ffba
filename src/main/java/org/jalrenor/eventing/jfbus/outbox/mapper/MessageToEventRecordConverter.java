package org.jalrenor.eventing.jfbus.outbox.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.luben.zstd.Zstd;

import java.net.URI;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.jfbus.client.compression.PayloadCodec;
import org.jalrenor.eventing.jfbus.outbox.dto.EventRecord;
import org.jalrenor.eventing.jfbus.outbox.exception.OutboxException;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.jfbus.client.model.EventToSend;

/**
 * Utility class for converting between different message types and EventToSend.
 * <p>
 * This converter unifies conversion from:
 * - jfbus-producer's OutgoingEvent → EventToSend → EventRecord (for outbox)
 * - jfbus-facade's Message → OutgoingEvent → EventToSend → EventRecord (for outbox)
 * <p>
 * The conversion process involves two steps:
 * 1. Message (or OutgoingEvent) → EventToSend (jfbus API format)
 * 2. EventToSend → EventRecord (for database storage)
 * <p>
 * Internally uses EventToSendSerializer for all JSON serialization operations.
 * <p>
 * <b>Payload Handling:</b>
 * Payload can be:
 * - {@code byte[]} - kept as-is
 * - {@code com.google.protobuf.Message} - serialized to {@code byte[]}
 * - Other objects (POJOs, Strings, etc.) - serialized to JSON {@code byte[]} using Jackson
 * - {@code null} - set to empty {@code byte[]}
 * <p>
 * <b>Null Handling:</b>
 * - Headers are passed as-is (including null values)
 * - Payload defaults to empty byte[] if null (for database storage)
 * - Keys are converted to String (null stays null)
 */
@Slf4j
@UtilityClass
public class MessageToEventRecordConverter {

    /**
     * This mapper only turns payload POJOs into bytes; the stored envelope goes through
     * EventToSendSerializer.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Convert OutgoingEvent to EventRecord for outbox storage.
     * <p>
     * This method handles nulls as follows:
     * - Null properties: pass through null (API expects null, not empty collection)
     * - Null payload: stored as empty byte[]
     * - Null key: Pass through null
     * - Null tenant: Pass through null
     * <p>
     * Internally uses {@link #toEventToSend(OutgoingEvent)} and {@link EventToSendSerializer}
     * to convert the message to database format.
     *
     * @param event     the outgoing event to convert (must not be null)
     * @return the corresponding event record for database storage
     * @throws OutboxException if serialization fails
     */
    public static EventRecord fromOutgoingEvent(OutgoingEvent<?, ?> event) {
        // A threshold of 0 turns compression off.
        return fromOutgoingEvent(event, 0L);
    }

    /**
     * @param minCompressSize payloads at or above this size (bytes) are zstd-compressed before storage;
     *                        0 disables compression
     */
    public static EventRecord fromOutgoingEvent(OutgoingEvent<?, ?> event, long minCompressSize) {
        // Step 1: Convert OutgoingEvent to EventToSend (using Jackson serialization)
        EventToSend eventToSend = toEventToSend(event);

        // Step 2: Compress payload if requested (before serialization to byte[])
        if (minCompressSize > 0) {
            maybeCompressOutboxPayload(eventToSend, minCompressSize);
        }

        // Step 3: Create EventRecord and serialize EventToSend (with compressed payload) to bytes
        EventRecord eventRecord = new EventRecord();
        eventRecord.setEventData(EventToSendSerializer.serialize(eventToSend));
        // Only facade messages set a tenant, so records from other events get a null tenant.
        eventRecord.setTenant(eventToSend.getTenant());

        return eventRecord;
    }

    /**
     * Deserialize EventToSend from byte array.
     *
     * @param eventData the serialized event data
     * @return the deserialized EventToSend
     */
    public static EventToSend deserializeEventData(byte[] eventData) {
        return EventToSendSerializer.deserialize(eventData);
    }

    /**
     * Zstd-compresses the payload if it is a {@code byte[]}, large enough, and actually shrinks.
     * Sets {@code jfbus-payload-codec=zstd} in properties when compression is applied.
     */
    private static void maybeCompressOutboxPayload(EventToSend eventToSend, long minCompressSize) {
        // Idempotency guard: skip if already compressed
        Map<String, Object> existingProps = eventToSend.getProperties();
        // If the codec property is already present, whether set earlier or by the caller, the
        // payload is left untouched.
        if (existingProps != null && existingProps.containsKey(PayloadCodec.HEADER_NAME)) {
            return;
        }

        Object rawPayload = eventToSend.getPayload();
        // Protobuf and POJO payloads are bytes by now, but a facade payload may be of another type
        // and is skipped.
        if (!(rawPayload instanceof byte[] original)) {
            return;
        }
        // For example, with a threshold of 1024, a 1023-byte payload stays as is and a 1024-byte
        // one is compressed.
        if (original.length < minCompressSize) {
            return;
        }

        byte[] compressed = Zstd.compress(original);
        // Incompressible data can grow under zstd, so the original is kept unless the result is
        // strictly smaller.
        if (compressed.length >= original.length) {
            log.debug("Outbox payload of {} bytes did not compress (compressed={} bytes), storing uncompressed",
                    original.length, compressed.length);
            return;
        }

        eventToSend.setPayload(compressed);
        // A copy is written because in the non-facade path the map is the OutgoingEvent's own and
        // may be immutable.
        Map<String, Object> props = existingProps != null ? new HashMap<>(existingProps) : new HashMap<>();
        props.put(PayloadCodec.HEADER_NAME, PayloadCodec.ZSTD);
        eventToSend.setProperties(props);
        log.debug("Compressed outbox payload {} → {} bytes (zstd)", original.length, compressed.length);
    }

    /**
     * Convert a list of OutgoingEvent to a list of EventRecord.
     * <p>
     * Convenience method for batch conversion.
     *
     * @param events the list of outgoing events to convert (may be null or empty)
     * @return the list of corresponding event records
     * @throws OutboxException if serialization fails
     */
    public static List<EventRecord> fromOutgoingEvents(List<? extends OutgoingEvent<?, ?>> events) {
        return fromOutgoingEvents(events, 0L);
    }

    public static List<EventRecord> fromOutgoingEvents(List<? extends OutgoingEvent<?, ?>> events, long minCompressSize) {
        if (events == null || events.isEmpty()) {
            return List.of();
        }

        // The result is immutable, and the first failing event aborts the whole batch.
        return events.stream()
            .map(event -> MessageToEventRecordConverter.fromOutgoingEvent(event, minCompressSize))
            .toList();
    }

    /**
     * Convert OutgoingEvent to EventToSend.
     * <p>
     * Used by {@link #fromOutgoingEvent(OutgoingEvent)} to maintain the
     * two-step conversion process: OutgoingEvent → EventToSend → EventRecord.
     *
     * @param source the message to convert
     * @return the corresponding EventToSend (never null)
     */
    public static EventToSend toEventToSend(OutgoingEvent<?, ?> source) {
        EventToSend eventToSend = new EventToSend();

        Object payload = source.getValue();
        // Facade messages return early, so none of the generic payload, key or property handling
        // applies to them.
        if (payload instanceof Message facadeMessage) {
            // Special handling for facade Message...
            return fromFacadeMessage(eventToSend, source, facadeMessage);
        }
        if (payload instanceof com.google.protobuf.Message message) {
            // Serialize protobuf to byte array
            eventToSend.setPayload(message.toByteArray());
        } else {
            // Serialize payload to byte[]:
            // - null → empty byte[]
            // - byte[] → keep as-is
            // - Other POJOs → JSON via Jackson
            eventToSend.setPayload(serializePayload(payload));
        }

        // Convert key to String
        // - null → null
        // - String → keep as-is
        // - Other objects → String.valueOf
        Object key = source.getKey();
        eventToSend.setKey(key == null ? null : (key instanceof String s ? s : String.valueOf(key)));

        // The source map is passed by reference, not copied.
        eventToSend.setProperties(source.getProperties());

        if (source.getEventTime() != null) {
            // Convert LocalDateTime to OffsetDateTime in UTC
            eventToSend.setEventTime(source.getEventTime().atOffset(ZoneOffset.UTC));
        }

        return eventToSend;
    }

    private static EventToSend fromFacadeMessage(EventToSend eventToSend, OutgoingEvent<?, ?> source, Message facadeMessage) {
        // The facade payload is stored unchanged, so a null payload stays null here instead of
        // becoming an empty array.
        eventToSend.setPayload(facadeMessage.getPayload());
        Object facadeKey = facadeMessage.getKey();
        eventToSend.setKey(facadeKey == null ? null : (facadeKey instanceof String s ? s : String.valueOf(facadeKey)));
        eventToSend.setTenant(facadeMessage.getTenantId());

        // Merge both properties and headers
        Map<String, Object> properties = new HashMap<>();
        if (source.getProperties() != null && !source.getProperties().isEmpty()) {
            properties.putAll(source.getProperties());
        }
        Map<String, String> headers = facadeMessage.getHeaders();
        if (headers != null && !headers.isEmpty()) {
            // Headers go in after properties, so a header wins on a duplicate key.
            properties.putAll(headers);
        }

        // Lifting runs after the merge so ce-* keys from either map become fields and are removed
        // from the properties.
        liftCloudEventsHeaders(properties, eventToSend);

        // Add schema version header unless already present
        int payloadVersion = facadeMessage.getPayloadVersion();
        if (payloadVersion > 0) {
            // An explicit "version" key wins, and a version of 0 or less adds nothing.
            properties.putIfAbsent("version", Integer.toString(payloadVersion));
        }

        // An empty result leaves properties null, matching what the serializer reads back.
        if (!properties.isEmpty()) {
            eventToSend.setProperties(properties);
        }

        // Copy timestamp and convert LocalDateTime to OffsetDateTime
        if (facadeMessage.getTimestamp() != null) {
            eventToSend.setEventTime(facadeMessage.getTimestamp().atOffset(ZoneOffset.UTC));
        } else if (source.getEventTime() != null) {
            eventToSend.setEventTime(source.getEventTime().atOffset(ZoneOffset.UTC));
        }
        return eventToSend;
    }

    // Moves CloudEvents "ce-*" headers out of the properties into the matching EventToSend fields
    private static void liftCloudEventsHeaders(Map<String, Object> properties, EventToSend eventToSend) {
        Object source = properties.remove("ce-source");
        if (source != null) {
            // A malformed ce-source makes URI.create throw IllegalArgumentException, which is not
            // wrapped.
            eventToSend.setSource(URI.create(source.toString()));
        }
        Object id = properties.remove("ce-id");
        if (id != null) {
            eventToSend.setSourceId(id.toString());
        }
        Object type = properties.remove("ce-type");
        if (type != null) {
            eventToSend.setType(type.toString());
        }
        Object subject = properties.remove("ce-subject");
        if (subject != null) {
            eventToSend.setSubject(subject.toString());
        }
        Object contentType = properties.remove("ce-datacontenttype");
        if (contentType != null) {
            eventToSend.setContentType(contentType.toString());
        }
        Object schema = properties.remove("ce-dataschema");
        if (schema != null) {
            eventToSend.setSchema(schema.toString());
        }
    }

    /**
     * Serialize payload to byte array for outbox storage.
     * <p>
     * Handles:
     * - null → empty byte[]
     * - byte[] → kept as-is
     * - POJO → JSON (Jackson serialization)
     *
     * @param payload the payload object
     * @return the serialized payload as byte[], never null
     * @throws OutboxException if JSON serialization fails
     */
    private static Object serializePayload(Object payload) {
        if (payload == null) {
            // A null payload is stored as zero bytes, so this path never yields a null payload.
            return new byte[0];
        }

        if (payload instanceof byte[]) {
            return payload;
        }

        // POJO → Serialize to JSON bytes using Jackson
        try {
            return OBJECT_MAPPER.writeValueAsBytes(payload);
        } catch (Exception e) {
            log.error("Failed to serialize payload to bytes", e);
            throw new OutboxException("Failed to serialize payload", e);
        }
    }

}
