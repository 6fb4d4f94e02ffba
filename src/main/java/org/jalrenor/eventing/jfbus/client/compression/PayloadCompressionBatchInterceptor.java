package org.jalrenor.eventing.jfbus.client.compression;

import com.github.luben.zstd.Zstd;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.produce.DefaultOutgoingEvent;
import org.jalrenor.eventing.produce.EventProducerContext;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEventBatchInterceptor;

/**
 * Optional <b>client-side</b> hook for per-event {@code byte[]} value compression.
 *
 * <p><b>How it works:</b> when a batch contains a byte[] value whose size is at least
 * {@code minCompressSize}, the value is compressed with Zstd and the event gains
 * the {@code jfbus-payload-codec = zstd} custom property. Only {@link DefaultOutgoingEvent}
 * instances are modified, and the compressed value is applied only when it is smaller
 * than the original. A non-positive {@code minCompressSize} disables compression.</p>
 */
@Slf4j
public class PayloadCompressionBatchInterceptor implements OutgoingEventBatchInterceptor {

    private final long minCompressSize;

    /**
     * @param minCompressSize minimum byte[] size (bytes) to trigger compression.
     */
    public PayloadCompressionBatchInterceptor(long minCompressSize) {
        this.minCompressSize = minCompressSize;
    }

    @Override
    public <T, K> List<OutgoingEvent<T, K>> beforeSendEventBatch(EventProducerContext context, List<OutgoingEvent<T, K>> events) {
        // A non-positive threshold disables compression, and a null or empty batch is returned
        // unchanged.
        if (minCompressSize <= 0 || events == null || events.isEmpty()) {
            return events;
        }
        for (OutgoingEvent<T, K> event : events) {
            maybeCompress(event);
        }
        return events;
    }

    @SuppressWarnings("unchecked")
    private <T, K> void maybeCompress(OutgoingEvent<T, K> event) {
        // Skip if already compressed (idempotent)
        Map<String, Object> props = event.getProperties();
        // A value already marked as zstd is left alone, so a second pass through this interceptor
        // never compresses it twice.
        if (props != null && PayloadCodec.ZSTD.equals(props.get(PayloadCodec.HEADER_NAME))) {
            return;
        }

        if (!(event.getValue() instanceof byte[] original)) {
            return;
        }

        // Values below the threshold are sent raw. For example, with minCompressSize 1024, a
        // 1023-byte value is not compressed.
        if (original.length < minCompressSize) {
            return;
        }

        // Only DefaultOutgoingEvent can be modified here; other event types pass through with
        // their original value.
        if (!(event instanceof DefaultOutgoingEvent)) {
            return;
        }

        DefaultOutgoingEvent<T, K> mutableEvent = (DefaultOutgoingEvent<T, K>) event;
        // Equal size counts as no gain, so neither the value nor the properties change.
        byte[] compressed = Zstd.compress(original);
        // Only apply compression if it actually reduced the size
        if (compressed.length >= original.length) {
            log.debug("Payload of {} bytes did not compress (compressed={} bytes), leaving uncompressed",
                    original.length, compressed.length);
            return;
        }

        // The codec property is added only together with the compressed value, so readers see it
        // exactly when the value is Zstd data.
        mutableEvent.setValue((T) compressed);
        mutableEvent.addProperty(PayloadCodec.HEADER_NAME, PayloadCodec.ZSTD);
        log.debug("Compressed payload {} → {} bytes (zstd)", original.length, compressed.length);
    }
}
