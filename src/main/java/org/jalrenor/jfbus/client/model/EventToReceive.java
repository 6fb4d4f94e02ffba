/*
 * Holds one event as the broker delivers it. Jackson binds it from JSON through the annotated
 * setters and writes it back through the getters. Every field is boxed and nullable, so a value
 * missing from the JSON stays null rather than becoming zero. Key and payload are typed Object, so
 * their shape follows the JSON: a default mapper turns an object into a Map, an array into a List,
 * and scalars into strings, numbers or booleans.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.time.OffsetDateTime;
import java.util.Map;

/**
 * EventToReceive
 */
@JsonPropertyOrder({
  // Fixes the order of the properties in the JSON this class writes; it has no effect on reading.
  EventToReceive.JSON_PROPERTY_ID,
  EventToReceive.JSON_PROPERTY_NAMESPACE,
  EventToReceive.JSON_PROPERTY_TOPIC,
  EventToReceive.JSON_PROPERTY_PARTITION,
  EventToReceive.JSON_PROPERTY_RETRY,
  EventToReceive.JSON_PROPERTY_EVENT_TIME,
  EventToReceive.JSON_PROPERTY_KEY,
  EventToReceive.JSON_PROPERTY_PAYLOAD,
  EventToReceive.JSON_PROPERTY_PROPERTIES
})
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class EventToReceive {
  // Each wire name is a constant so that the order list, the getter and the setter all share one
  // spelling.
  public static final String JSON_PROPERTY_ID = "id";
  @Nullable
  private Long id;

  public static final String JSON_PROPERTY_NAMESPACE = "namespace";
  @Nullable
  private String namespace;

  public static final String JSON_PROPERTY_TOPIC = "topic";
  @Nullable
  private String topic;

  public static final String JSON_PROPERTY_PARTITION = "partition";
  @Nullable
  private Integer partition;

  public static final String JSON_PROPERTY_RETRY = "retry";
  @Nullable
  private Integer retry;

  // The wire name is hyphenated, unlike the Java field. Binding it to OffsetDateTime needs a
  // mapper with java.time support, such as ApiClient's default mapper with JavaTimeModule.
  public static final String JSON_PROPERTY_EVENT_TIME = "event-time";
  @Nullable
  private OffsetDateTime eventTime;

  public static final String JSON_PROPERTY_KEY = "key";
  // The key has no fixed type, so callers must inspect the bound value before casting it.
  @Nullable
  private Object key;

  public static final String JSON_PROPERTY_PAYLOAD = "payload";
  // The payload is bound as untyped JSON, not as a domain class; turning it into a typed object
  // needs a second conversion by the caller.
  @Nullable
  private Object payload;

  // Free-form event properties, whose values are bound the same untyped way as key and payload.
  public static final String JSON_PROPERTY_PROPERTIES = "properties";
  @Nullable
  private Map<String, Object> properties;

  // The no-argument constructor lets Jackson create an empty event before it calls the setters.
  public EventToReceive() {
  }

   /**
   * Get id
   * @return id
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_ID, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Long getId() {
    return id;
  }


  // Annotated like the getter, so reading and writing use the same JSON name.
  @JsonProperty(value = JSON_PROPERTY_ID, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setId(@Nullable Long id) {
    this.id = id;
  }


   /**
   * Get namespace
   * @return namespace
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_NAMESPACE, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getNamespace() {
    return namespace;
  }


  @JsonProperty(value = JSON_PROPERTY_NAMESPACE, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setNamespace(@Nullable String namespace) {
    this.namespace = namespace;
  }


   /**
   * Get topic
   * @return topic
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_TOPIC, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getTopic() {
    return topic;
  }


  @JsonProperty(value = JSON_PROPERTY_TOPIC, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTopic(@Nullable String topic) {
    this.topic = topic;
  }


   /**
   * Get partition
   * @return partition
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_PARTITION, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getPartition() {
    return partition;
  }


  @JsonProperty(value = JSON_PROPERTY_PARTITION, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPartition(@Nullable Integer partition) {
    this.partition = partition;
  }


   /**
   * Get retry
   * @return retry
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_RETRY, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getRetry() {
    return retry;
  }


  @JsonProperty(value = JSON_PROPERTY_RETRY, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setRetry(@Nullable Integer retry) {
    this.retry = retry;
  }


   /**
   * Get eventTime
   * @return eventTime
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_EVENT_TIME, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public OffsetDateTime getEventTime() {
    return eventTime;
  }


  @JsonProperty(value = JSON_PROPERTY_EVENT_TIME, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setEventTime(@Nullable OffsetDateTime eventTime) {
    this.eventTime = eventTime;
  }


   /**
   * Get key
   * @return key
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_KEY, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Object getKey() {
    return key;
  }


  // Stores the given reference as it is, so later changes to a mutable key object show through
  // this event.
  @JsonProperty(value = JSON_PROPERTY_KEY, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setKey(@Nullable Object key) {
    this.key = key;
  }


   /**
   * Get payload
   * @return payload
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_PAYLOAD, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Object getPayload() {
    return payload;
  }


  @JsonProperty(value = JSON_PROPERTY_PAYLOAD, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPayload(@Nullable Object payload) {
    this.payload = payload;
  }


   /**
   * Get properties
   * @return properties
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_PROPERTIES, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Map<String, Object> getProperties() {
    // Null when the JSON had no properties, so callers must check before iterating.
    return properties;
  }


  // Stores the caller's map itself rather than a copy, so changes made to it afterward show
  // through getProperties.
  @JsonProperty(value = JSON_PROPERTY_PROPERTIES, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setProperties(@Nullable Map<String, Object> properties) {
    this.properties = properties;
  }

}
