package org.jalrenor.eventing.jfbus.producer;

/**
 * Represents a registered producer with cached registration details from JFBus.
 * The tenant is already encoded in the cache key during registration, so it's not stored here.
 *
 * @param producerId JFBus producer ID
 * @param topicId    JFBus topic ID
 * @param partitions Total number of partitions in the topic
 */
public record ProducerRegistration(long producerId, int topicId, int partitions) {
}
