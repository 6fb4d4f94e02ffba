// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.produce;

/**
 * The producer that a batch interceptor runs for.
 */
public interface EventProducerContext {
}
