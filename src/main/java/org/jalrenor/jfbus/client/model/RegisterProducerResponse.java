/*
 * Models a producer registration response with a Long producer value and two Integer values, topic
 * and partitions, all optional. Jackson fills them through the annotated setters, and any key that
 * is absent stays null. Because of the class-level NON_DEFAULT rule, writing omits null fields.
 * Chaining methods and setters store values unchanged. equals, hashCode and toString compare or
 * print all three.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * RegisterProducerResponse
 */
@JsonPropertyOrder({
    RegisterProducerResponse.JSON_PROPERTY_PRODUCER,
    RegisterProducerResponse.JSON_PROPERTY_TOPIC,
    RegisterProducerResponse.JSON_PROPERTY_PARTITIONS
})
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class RegisterProducerResponse {
  public static final String JSON_PROPERTY_PRODUCER = "producer";
  // producer is a Long, while topic and partitions are Integer, so only producer can hold values
  // beyond the int range.
  @Nullable
  private Long producer;

  public static final String JSON_PROPERTY_TOPIC = "topic";
  // Here topic is an Integer, unlike the String topic in CloseConsumerRequest, so the two cannot
  // be passed to each other directly.
  @Nullable
  private Integer topic;

  public static final String JSON_PROPERTY_PARTITIONS = "partitions";
  @Nullable
  private Integer partitions;

  public RegisterProducerResponse() { 
  }

  // Returns this for chaining. A null argument clears the field, and the key then drops out of the
  // written JSON.
  public RegisterProducerResponse producer(@Nullable Long producer) {
    this.producer = producer;
    return this;
  }

   /**
   * Get producer
   * @return producer
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_PRODUCER, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Long getProducer() {
    return producer;
  }


  @JsonProperty(value = JSON_PROPERTY_PRODUCER, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setProducer(@Nullable Long producer) {
    this.producer = producer;
  }


  public RegisterProducerResponse topic(@Nullable Integer topic) {
    this.topic = topic;
    return this;
  }

   /**
   * Get topic
   * @return topic
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_TOPIC, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getTopic() {
    // Under USE_DEFAULTS, null fields are skipped on writing. For example, producer 5, topic null
    // and partitions 3 serialize with only the producer and partitions keys, in that order.
    return topic;
  }


  @JsonProperty(value = JSON_PROPERTY_TOPIC, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTopic(@Nullable Integer topic) {
    this.topic = topic;
  }


  public RegisterProducerResponse partitions(@Nullable Integer partitions) {
    this.partitions = partitions;
    return this;
  }

   /**
   * Get partitions
   * @return partitions
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_PARTITIONS, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getPartitions() {
    return partitions;
  }


  @JsonProperty(value = JSON_PROPERTY_PARTITIONS, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPartitions(@Nullable Integer partitions) {
    this.partitions = partitions;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RegisterProducerResponse registerProducerResponse = (RegisterProducerResponse) o;
    // All three fields must match, with null matching only null.
    return Objects.equals(this.producer, registerProducerResponse.producer) &&
        Objects.equals(this.topic, registerProducerResponse.topic) &&
        Objects.equals(this.partitions, registerProducerResponse.partitions);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, keeping equal responses at equal hashes.
    return Objects.hash(producer, topic, partitions);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RegisterProducerResponse {\n");
    sb.append("    producer: ").append(toIndentedString(producer)).append("\n");
    sb.append("    topic: ").append(toIndentedString(topic)).append("\n");
    sb.append("    partitions: ").append(toIndentedString(partitions)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents each line after the first by four spaces, so multi-line values nest inside the block
    // toString builds.
    return o.toString().replace("\n", "\n    ");
  }

}
