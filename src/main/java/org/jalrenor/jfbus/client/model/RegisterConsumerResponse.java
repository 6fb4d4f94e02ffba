/*
 * Models a JSON response with two optional ids, a Long under consumer-id and an Integer under
 * consumer-group-id, which Jackson reads through the annotated setters. A key that is absent
 * leaves its field null, and nothing here checks that either was sent. Values can also be set by
 * chaining methods. equals, hashCode and toString cover both fields.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * RegisterConsumerResponse
 */
@JsonPropertyOrder({
    RegisterConsumerResponse.JSON_PROPERTY_CONSUMER_ID,
    RegisterConsumerResponse.JSON_PROPERTY_CONSUMER_GROUP_ID
})
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class RegisterConsumerResponse {
  // The keys are hyphenated while the Java names are camelCase, so the constant, not the field
  // name, decides which JSON key fills each field.
  public static final String JSON_PROPERTY_CONSUMER_ID = "consumer-id";
  @Nullable
  private Long consumerId;

  public static final String JSON_PROPERTY_CONSUMER_GROUP_ID = "consumer-group-id";
  @Nullable
  private Integer consumerGroupId;

  public RegisterConsumerResponse() { 
  }

  // Returns this so an instance can be built in one expression, e.g. new
  // RegisterConsumerResponse().consumerId(5L).consumerGroupId(2).
  public RegisterConsumerResponse consumerId(@Nullable Long consumerId) {
    this.consumerId = consumerId;
    return this;
  }

   /**
   * Get consumerId
   * @return consumerId
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_CONSUMER_ID, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Long getConsumerId() {
    // May return null when the key was missing, and unboxing that result into a long would then
    // throw NullPointerException.
    return consumerId;
  }


  @JsonProperty(value = JSON_PROPERTY_CONSUMER_ID, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setConsumerId(@Nullable Long consumerId) {
    this.consumerId = consumerId;
  }


  public RegisterConsumerResponse consumerGroupId(@Nullable Integer consumerGroupId) {
    this.consumerGroupId = consumerGroupId;
    return this;
  }

   /**
   * Get consumerGroupId
   * @return consumerGroupId
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_CONSUMER_GROUP_ID, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getConsumerGroupId() {
    return consumerGroupId;
  }


  @JsonProperty(value = JSON_PROPERTY_CONSUMER_GROUP_ID, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setConsumerGroupId(@Nullable Integer consumerGroupId) {
    this.consumerGroupId = consumerGroupId;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RegisterConsumerResponse registerConsumerResponse = (RegisterConsumerResponse) o;
    // Objects.equals treats two nulls as equal, so two empty responses compare equal.
    return Objects.equals(this.consumerId, registerConsumerResponse.consumerId) &&
        Objects.equals(this.consumerGroupId, registerConsumerResponse.consumerGroupId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(consumerId, consumerGroupId);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RegisterConsumerResponse {\n");
    sb.append("    consumerId: ").append(toIndentedString(consumerId)).append("\n");
    sb.append("    consumerGroupId: ").append(toIndentedString(consumerGroupId)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }

}
