// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.produce;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ProducerOptions implements EventProducerOptions {

    @Setter
    private long minCompressSize;

    private final List<OutgoingEventBatchInterceptor> batchInterceptors = new ArrayList<>();

    /**
     * A copy of the given options, which may then be changed without touching them.
     */
    public static ProducerOptions of(EventProducerOptions options) {
        ProducerOptions copy = new ProducerOptions();
        copy.setMinCompressSize(options.getMinCompressSize());
        copy.addBatchInterceptors(options.getBatchInterceptors());
        return copy;
    }

    public void addBatchInterceptors(List<OutgoingEventBatchInterceptor> interceptors) {
        batchInterceptors.addAll(interceptors);
    }
}
