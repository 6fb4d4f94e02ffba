// Stand-in for the outside eventing facade (not this project's code): only what the library calls.
package org.jalrenor.eventing.facade;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * A payload with its key, tenant, headers, payload version and timestamp.
 */
@Getter
@Builder
public class Message<T> {
    private final T payload;
    private final Object key;
    private final String tenantId;
    private final Map<String, String> headers;
    private final int payloadVersion;
    private final LocalDateTime timestamp;
}
