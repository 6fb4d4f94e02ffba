/*
 * Holds one event to publish as a Jackson-mapped bean. Every field starts null in the no-argument
 * constructor and is filled through its setter. Each setter is read back through a getter that
 * carries the same JSON name, so that name is used both when JSON is written and when it is read.
 * Every accessor is marked USE_DEFAULTS, which defers to the class-level NON_DEFAULT rule, so
 * fields that are still null are left out of the written JSON. No accessor checks or copies its
 * argument.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.Map;

/**
 * EventToSend
 */
@JsonPropertyOrder({
  // Written JSON lists the properties in this order, with payload first and schema last, whatever
  // order the fields and accessors are declared in.
  EventToSend.JSON_PROPERTY_PAYLOAD,
  EventToSend.JSON_PROPERTY_KEY,
  EventToSend.JSON_PROPERTY_TENANT,
  EventToSend.JSON_PROPERTY_PROPERTIES,
  EventToSend.JSON_PROPERTY_EVENT_TIME,
  EventToSend.JSON_PROPERTY_SOURCE,
  EventToSend.JSON_PROPERTY_SOURCE_ID,
  EventToSend.JSON_PROPERTY_TYPE,
  EventToSend.JSON_PROPERTY_SUBJECT,
  EventToSend.JSON_PROPERTY_CONTENT_TYPE,
  EventToSend.JSON_PROPERTY_SCHEMA
})
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class EventToSend {
  // The payload is typed Object, so Jackson writes whatever the caller set by its runtime type. On
  // reading, it gets Jackson's generic form, for example a map for a JSON object.
  public static final String JSON_PROPERTY_PAYLOAD = "payload";
  @Nullable
  private Object payload;

  public static final String JSON_PROPERTY_KEY = "key";
  @Nullable
  private String key;

  public static final String JSON_PROPERTY_TENANT = "tenant";
  @Nullable
  private String tenant;

  // Map values are typed Object, so each entry is written by its own runtime type. A read into
  // this field yields Jackson's generic forms, not caller types.
  public static final String JSON_PROPERTY_PROPERTIES = "properties";
  @Nullable
  private Map<String, Object> properties;

  // The JSON name is hyphenated while the Java field is eventTime. Writing an OffsetDateTime needs
  // java.time support registered on the ObjectMapper that does the writing.
  public static final String JSON_PROPERTY_EVENT_TIME = "event-time";
  @Nullable
  private OffsetDateTime eventTime;

  // Held as a parsed URI, so a caller must build a valid URI before setting it. Jackson writes it
  // as its string form.
  public static final String JSON_PROPERTY_SOURCE = "source";
  @Nullable
  private URI source;

  // Hyphenated JSON name, which differs from the Java name sourceId.
  public static final String JSON_PROPERTY_SOURCE_ID = "source-id";
  @Nullable
  private String sourceId;

  public static final String JSON_PROPERTY_TYPE = "type";
  @Nullable
  private String type;

  public static final String JSON_PROPERTY_SUBJECT = "subject";
  @Nullable
  private String subject;

  // Hyphenated JSON name, which differs from the Java name contentType. It is a plain string with
  // no format check.
  public static final String JSON_PROPERTY_CONTENT_TYPE = "content-type";
  @Nullable
  private String contentType;

  public static final String JSON_PROPERTY_SCHEMA = "schema";
  @Nullable
  private String schema;

  // Lets Jackson create an empty instance and then apply setters. All eleven fields stay null
  // until set.
  public EventToSend() {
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


  // Shares the payload JSON name with the getter, so reading maps that property here. Passing null
  // clears the field, which then drops out of the written JSON.
  @JsonProperty(value = JSON_PROPERTY_PAYLOAD, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPayload(@Nullable Object payload) {
    this.payload = payload;
  }


   /**
   * Get key
   * @return key
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_KEY, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getKey() {
    return key;
  }


  @JsonProperty(value = JSON_PROPERTY_KEY, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setKey(@Nullable String key) {
    this.key = key;
  }


   /**
   * Get tenant
   * @return tenant
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_TENANT, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getTenant() {
    return tenant;
  }


  @JsonProperty(value = JSON_PROPERTY_TENANT, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTenant(@Nullable String tenant) {
    this.tenant = tenant;
  }


   /**
   * Get properties
   * @return properties
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_PROPERTIES, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Map<String, Object> getProperties() {
    return properties;
  }


  // Stores the caller's map itself without copying it. A later put on that map changes this event,
  // and getProperties hands back the same instance.
  @JsonProperty(value = JSON_PROPERTY_PROPERTIES, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setProperties(@Nullable Map<String, Object> properties) {
    this.properties = properties;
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


  // Stores the given offset as is; nothing here converts the time to UTC.
  @JsonProperty(value = JSON_PROPERTY_EVENT_TIME, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setEventTime(@Nullable OffsetDateTime eventTime) {
    this.eventTime = eventTime;
  }


   /**
   * Get source
   * @return source
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_SOURCE, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public URI getSource() {
    return source;
  }


  @JsonProperty(value = JSON_PROPERTY_SOURCE, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSource(@Nullable URI source) {
    this.source = source;
  }


   /**
   * Get sourceId
   * @return sourceId
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_SOURCE_ID, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getSourceId() {
    return sourceId;
  }


  @JsonProperty(value = JSON_PROPERTY_SOURCE_ID, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSourceId(@Nullable String sourceId) {
    this.sourceId = sourceId;
  }


   /**
   * Get type
   * @return type
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_TYPE, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getType() {
    return type;
  }


  @JsonProperty(value = JSON_PROPERTY_TYPE, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setType(@Nullable String type) {
    this.type = type;
  }


   /**
   * Get subject
   * @return subject
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_SUBJECT, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getSubject() {
    return subject;
  }


  @JsonProperty(value = JSON_PROPERTY_SUBJECT, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSubject(@Nullable String subject) {
    this.subject = subject;
  }


   /**
   * Get contentType
   * @return contentType
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_CONTENT_TYPE, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getContentType() {
    return contentType;
  }


  @JsonProperty(value = JSON_PROPERTY_CONTENT_TYPE, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setContentType(@Nullable String contentType) {
    this.contentType = contentType;
  }


   /**
   * Get schema
   * @return schema
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_SCHEMA, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getSchema() {
    return schema;
  }


  @JsonProperty(value = JSON_PROPERTY_SCHEMA, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSchema(@Nullable String schema) {
    this.schema = schema;
  }

}
