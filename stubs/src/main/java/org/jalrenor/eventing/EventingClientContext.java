// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing;

/**
 * What producers and consumers read from the client that created them.
 */
public interface EventingClientContext {

    String getClientId();
}
