/*
 * Checks three client rules without a broker. Received events are decoded from zstd, and those
 * that can't be decoded are dropped. HttpRetryExecutor retries transient failures but not ordinary
 * client errors. MessageSizeValidator measures each outgoing event against a byte limit, with zero
 * meaning no limit.
 */
package org.jalrenor.eventing.jfbus.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.luben.zstd.Zstd;

import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jalrenor.eventing.jfbus.client.retry.HttpRetryConfig;
import org.jalrenor.eventing.jfbus.client.retry.HttpRetryExecutor;
import org.jalrenor.jfbus.client.model.EventToReceive;
import org.jalrenor.jfbus.client.model.EventToSend;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;

class ClientRulesTest {

    /**
     * Properties are attached only when a codec is given, so a null codec yields an event with no
     * properties at all.
     */
    private static EventToReceive event(long id, Object payload, String codec) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("jfbus-payload-codec", codec);
        EventToReceive event = new EventToReceive();
        event.setId(id);
        event.setPayload(payload);
        event.setProperties(codec == null ? null : properties);
        return event;
    }

    /**
     * The payload is all zero bytes of the given length; only its size matters.
     */
    private static EventToSend toSend(int payloadBytes, String key, Map<String, Object> properties) {
        EventToSend event = new EventToSend();
        event.setPayload(new byte[payloadBytes]);
        event.setKey(key);
        event.setProperties(properties);
        return event;
    }

    @Test
    void receiveDecompressesZstdAndSkipsEventsItCannotDecode() {
        byte[] original = "x".repeat(500).getBytes();
        byte[] frame = Zstd.compress(original);
        // A small frame that decompresses to one byte more than MAX_DECOMPRESSED_BYTES.
        byte[] oversized = Zstd.compress(new byte[(int) JfbusBrokerRestClient.MAX_DECOMPRESSED_BYTES + 1]);
        // Ids 1 and 2 carry the frame as Base64 text and as raw bytes, and 7 has no codec. These
        // three survive. Dropped are 3 (gzip codec), 4 (null payload), 5 (not Base64), 6 (not a
        // zstd frame) and 8 (over the size limit). Id 8 comes before 7 to show that the output
        // keeps input order.
        List<EventToReceive> events = List.of(
                event(1, Base64.getEncoder().encodeToString(frame), "zstd"),
                event(2, frame, "zstd"),
                event(3, frame, "gzip"),
                event(4, null, "zstd"),
                event(5, "not base64!", "zstd"),
                event(6, new byte[]{1, 2, 3}, "zstd"),
                event(8, oversized, "zstd"),
                event(7, "plain", null));

        List<EventToReceive> result = new JfbusBrokerRestClient(RestClient.create()).postProcessReceive(events);

        assertEquals(List.of(1L, 2L, 7L), result.stream().map(EventToReceive::getId).toList());
        // Both encodings decompress to the original 500 bytes.
        assertArrayEquals(original, (byte[]) result.get(0).getPayload());
        assertArrayEquals(original, (byte[]) result.get(1).getPayload());
        // An event without a codec passes through unchanged, still as text.
        assertEquals("plain", result.get(2).getPayload());
    }

    @Test
    void retriesTransientFailuresOnlyAndGivesUpOnClientErrors() {
        HttpRetryExecutor retry = new HttpRetryExecutor(new HttpRetryConfig(true, Duration.ofMillis(1),
                Duration.ofMillis(5), Duration.ofSeconds(2), 1.5, 0.1));
        AtomicInteger calls = new AtomicInteger();

        // The first call fails with a connection error, the second with 503 and the third with
        // 429. All three are retried, 429 included although it is a client error, and the fourth
        // call succeeds, so there are 4 calls.
        assertEquals("ok", retry.execute("op", () -> {
            if (calls.incrementAndGet() == 1) {
                throw new ResourceAccessException("down");
            }
            if (calls.get() == 2) {
                throw new HttpServerErrorException(HttpStatus.SERVICE_UNAVAILABLE);
            }
            if (calls.get() == 3) {
                throw new HttpClientErrorException(HttpStatus.TOO_MANY_REQUESTS);
            }
            return "ok";
        }));
        assertEquals(4, calls.get());

        calls.set(0);
        // A 404 is rethrown after the first call with no retry.
        assertThrows(HttpClientErrorException.class, () -> retry.execute("op", () -> {
            calls.incrementAndGet();
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND);
        }));
        assertEquals(1, calls.get());
    }

    @Test
    void sizeLimitCountsPayloadKeyAndPropertiesAndIsOffAtZero() {
        // Size is payload plus key plus properties as JSON text: 6 + 1 = 7, which fits the limit
        // of 7. Adding {"a":"b"} (9 characters) gives 16.
        EventToSend small = toSend(6, "k", null);
        EventToSend withProperties = toSend(6, "k", Map.of("a", "b"));

        MessageSizeValidator.validate(List.of(small), 7, null, "test");
        MessageTooLargeException tooLarge = assertThrows(MessageTooLargeException.class,
                () -> MessageSizeValidator.validate(List.of(small, withProperties), 7, null, "test"));
        assertEquals(1, tooLarge.getMessageIndex());
        assertEquals(6 + 1 + "{\"a\":\"b\"}".length(), tooLarge.getActualSize());
        // A limit of 0 turns the check off, so a 100-byte payload passes.
        MessageSizeValidator.validate(List.of(toSend(100, null, null)), 0, null, "test");
    }
}
