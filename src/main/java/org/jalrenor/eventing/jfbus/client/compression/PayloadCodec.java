package org.jalrenor.eventing.jfbus.client.compression;

/**
 * Constants for the per-event payload compression convention.
 *
 * <p>When {@link #HEADER_NAME} is set to {@link #ZSTD} on an event property,
 * the event value has been compressed with Zstd.</p>
 */
public final class PayloadCodec {

    /** Property key used to signal the codec used for the event value. */
    public static final String HEADER_NAME = "jfbus-payload-codec";

    /** Zstd compression (value set by the produce-side interceptor). */
    public static final String ZSTD = "zstd";

    /**
     * Holds constants only; the private constructor keeps the class from being instantiated.
     */
    private PayloadCodec() {
    }
}
