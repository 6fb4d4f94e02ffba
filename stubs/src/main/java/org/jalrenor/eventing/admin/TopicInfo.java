// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.admin;

/**
 * A topic as an admin client reports it.
 */
public interface TopicInfo {
}
