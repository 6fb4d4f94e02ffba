// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.admin;

public record BasicTopicInfo(String namespace, String name, Integer partitions) implements TopicInfo {
}
