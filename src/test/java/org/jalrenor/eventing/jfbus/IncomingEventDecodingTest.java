/*
 * Checks how JfbusIncomingEvent turns the loosely typed payload and key of a received broker event
 * into the value and key types it is built with. The helpers wrap a payload and key in an
 * EventToReceive and build the event with an empty lambda. Each assertion then reads getValue or
 * getKey and compares the result, or expects an IllegalArgumentException when the payload can't
 * become the target type.
 */
package org.jalrenor.eventing.jfbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.StringValue;

import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import org.jalrenor.jfbus.client.model.EventToReceive;
import org.junit.jupiter.api.Test;

class IncomingEventDecodingTest {

    record Order(String id, int amount) {
    }

    /**
     * Sets only payload and key, so each case changes exactly the field it tests.
     */
    private static EventToReceive received(Object payload, Object key) {
        EventToReceive event = new EventToReceive();
        event.setPayload(payload);
        event.setKey(key);
        return event;
    }

    private static <T> JfbusIncomingEvent<T, Object> event(Object payload, Object key, Class<T> valueClass) {
        return new JfbusIncomingEvent<>(received(payload, key), Instant.now(), e -> { }, valueClass, Object.class);
    }

    @Test
    void decodesJsonObjectsBase64TextAndRawBytesByTheTargetType() {
        // Serialized protobuf bytes, used below both as raw bytes and as Base64 text.
        byte[] proto = StringValue.of("p").toByteArray();

        // A map, the shape a parsed JSON object takes, is converted into the record.
        assertEquals(new Order("o", 3), event(Map.of("id", "o", "amount", 3), null, Order.class).getValue());
        assertArrayEquals(new byte[]{1, 2}, event(Base64.getEncoder().encodeToString(new byte[]{1, 2}), null, byte[].class).getValue());
        assertEquals(StringValue.of("p"), event(Base64.getEncoder().encodeToString(proto), null, StringValue.class).getValue());
        assertEquals(StringValue.of("p"), event(proto, null, StringValue.class).getValue());
        // For a byte[] target, raw bytes come back as the same array instance, not a copy.
        assertSame(proto, event(proto, null, byte[].class).getValue());
        assertEquals(42, event(42, null, Integer.class).getValue());
        assertThrows(IllegalArgumentException.class, () -> event("not base64!", null, byte[].class).getValue());
        // The byte 0xff doesn't parse as a StringValue message, so conversion fails with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> event(new byte[]{(byte) 0xff}, null, StringValue.class).getValue());
    }

    @Test
    void convertsObjectKeysAndPassesOthersThrough() {
        // Value class Object and key class Order, so only the key goes through conversion.
        JfbusIncomingEvent<Object, Order> withObjectKey = new JfbusIncomingEvent<>(
                received(null, Map.of("id", "k", "amount", 1)), Instant.now(), e -> { }, Object.class, Order.class);

        assertEquals(new Order("k", 1), withObjectKey.getKey());
        assertEquals("plain", event(null, "plain", Object.class).getKey());
    }
}
