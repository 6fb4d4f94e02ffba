package org.jalrenor.eventing.jfbus.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jalrenor.jfbus.client.model.EventToSend;
import org.slf4j.Logger;

/**
 * Validates that each {@link EventToSend} stays within the configured maximum size.
 *
 * <p>The estimated size is made up of:
 * <ul>
 *   <li>Payload — raw byte length (no extra Base64 expansion is added during size estimation)</li>
 *   <li>Key — UTF-8 byte length</li>
 *   <li>User properties — byte length of the serialized JSON map</li>
 * </ul>
 *
 * <p>A warning is logged when a message grows beyond
 * {@link #WARNING_THRESHOLD} (80 %) of the limit to give callers
 * early notice before they start seeing hard errors.
 */
public final class MessageSizeValidator {

    /** Fraction of the limit at which a warning is emitted (0 … 1). */
    public static final double WARNING_THRESHOLD = 0.8;

    /** Default maximum message size in bytes (1 MiB). */
    public static final long DEFAULT_MAX_MESSAGE_BYTES = 1_048_576L;

    /**
     * A plain mapper, not the API mapper, so estimates for dates or nullable fields can differ
     * from the bytes actually sent.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private MessageSizeValidator() {}

    /**
     * Validates a list of {@link EventToSend} objects that are about to be published.
     *
     * @param events    the events to check
     * @param maxBytes  the configured maximum; a value ≤ 0 disables the check
     * @param log       the logger to use for warnings (may be {@code null})
     * @param operation human-readable name of the calling operation for log messages
     * @throws MessageTooLargeException if any message exceeds {@code maxBytes}
     */
    public static void validate(List<EventToSend> events, long maxBytes, Logger log, String operation) {
        // A limit of zero or less, or a null or empty list, skips the check entirely.
        if (maxBytes <= 0 || events == null || events.isEmpty()) {
            return;
        }
        // Truncated toward zero: with the 1,048,576-byte default the threshold is 838,860, so
        // 838,861 bytes and up log a warning.
        long warnThreshold = (long)(maxBytes * WARNING_THRESHOLD);
        for (int i = 0; i < events.size(); i++) {
            long size = messageSizeBytes(events.get(i));
            // Strictly greater: an event of exactly maxBytes passes.
            if (size > maxBytes) {
                // Stops at the first oversized event; the index is its zero-based position, and
                // later events are not checked.
                throw new MessageTooLargeException(i, size, maxBytes);
            }
            if (size > warnThreshold && log != null) {
                log.warn("{} message {} approaching size limit: {} bytes ({}% of {} byte limit)",
                        operation, i, size,
                        String.format("%.1f", size * 100.0 / maxBytes),
                        maxBytes);
            }
        }
    }

    /**
     * Returns the estimated size of a single {@link EventToSend}.
     *
     * @param data the event
     * @return estimated byte count (key + payload + properties as JSON)
     */
    static long messageSizeBytes(EventToSend data) {
        if (data == null) {
            return 0;
        }
        // A byte[] payload counts its raw length, so 900,000 bytes count as 900,000 even though
        // Base64 in JSON carries about 1,200,000 characters.
        long size = rawSize(data.getPayload());
        size += rawSize(data.getKey());
        Map<String, Object> props = data.getProperties();
        if (props != null && !props.isEmpty()) {
            try {
                size += MAPPER.writeValueAsBytes(props).length;
            } catch (Exception ignore) {
                // Properties that fail to serialize are not counted
            }
        }
        return size;
    }

    /**
     * Estimates the byte size of a value: raw length for byte arrays, UTF-8 length for text,
     * and the JSON-serialized length otherwise (0 if serialization fails).
     */
    private static long rawSize(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof byte[] bytes) {
            return bytes.length;
        }
        // Counts encoded bytes, not characters: "é" counts as 2.
        if (value instanceof CharSequence cs) {
            return cs.toString().getBytes(StandardCharsets.UTF_8).length;
        }
        try {
            return MAPPER.writeValueAsBytes(value).length;
        } catch (Exception ignore) {
            return 0;
        }
    }
}
