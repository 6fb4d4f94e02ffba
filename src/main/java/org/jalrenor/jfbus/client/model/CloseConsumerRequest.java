/*
 * Carries the four values of a close-consumer request as a mutable JSON body, which Jackson writes
 * and reads through the annotated getters and setters. A field can be set either by a chaining
 * method that returns this or by a plain setter, and both store the value unchanged. The getters
 * force every field into the output, null or not. equals, hashCode and toString all read the same
 * four fields, so they stay consistent with each other.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.annotation.Nonnull;

import java.util.Objects;

/**
 * CloseConsumerRequest
 */
@JsonPropertyOrder({
    // Fixes the order of keys in the written JSON, whatever the order of the fields or methods in
    // the class.
    CloseConsumerRequest.JSON_PROPERTY_SUBSCRIPTION_NAME,
    CloseConsumerRequest.JSON_PROPERTY_NAMESPACE,
    CloseConsumerRequest.JSON_PROPERTY_TOPIC,
    CloseConsumerRequest.JSON_PROPERTY_CONSUMER_ID
})
@JsonTypeName("closeConsumer_request")
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class CloseConsumerRequest {
  // Each JSON_PROPERTY constant is the wire key used by the annotations below. These keys are
  // camelCase, so editing a constant changes the JSON without changing the Java name.
  public static final String JSON_PROPERTY_SUBSCRIPTION_NAME = "subscriptionName";
  // The annotation is not checked at run time. A null passed to the chaining method or to the
  // setter is stored as it is.
  @Nonnull
  private String subscriptionName;

  public static final String JSON_PROPERTY_NAMESPACE = "namespace";
  @Nonnull
  private String namespace;

  public static final String JSON_PROPERTY_TOPIC = "topic";
  @Nonnull
  private String topic;

  public static final String JSON_PROPERTY_CONSUMER_ID = "consumerId";
  @Nonnull
  private Long consumerId;

  public CloseConsumerRequest() { 
  }

  public CloseConsumerRequest subscriptionName(@Nonnull String subscriptionName) {
    this.subscriptionName = subscriptionName;
    return this;
  }

   /**
   * Get subscriptionName
   * @return subscriptionName
  **/
  @Nonnull
  @JsonProperty(value = JSON_PROPERTY_SUBSCRIPTION_NAME, required = true)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public String getSubscriptionName() {
    // ALWAYS on each getter overrides the class-level NON_DEFAULT. For example, a request with
    // only consumerId 7 set still writes subscriptionName, namespace and topic as JSON null,
    // followed by consumerId 7.
    return subscriptionName;
  }


  // When reading, Jackson binds the incoming subscriptionName key through this annotated setter.
  // The chaining method above carries no annotation and is for code that builds a request.
  @JsonProperty(value = JSON_PROPERTY_SUBSCRIPTION_NAME, required = true)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setSubscriptionName(@Nonnull String subscriptionName) {
    this.subscriptionName = subscriptionName;
  }


  public CloseConsumerRequest namespace(@Nonnull String namespace) {
    this.namespace = namespace;
    return this;
  }

   /**
   * Get namespace
   * @return namespace
  **/
  @Nonnull
  @JsonProperty(value = JSON_PROPERTY_NAMESPACE, required = true)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public String getNamespace() {
    return namespace;
  }


  @JsonProperty(value = JSON_PROPERTY_NAMESPACE, required = true)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setNamespace(@Nonnull String namespace) {
    this.namespace = namespace;
  }


  public CloseConsumerRequest topic(@Nonnull String topic) {
    this.topic = topic;
    return this;
  }

   /**
   * Get topic
   * @return topic
  **/
  @Nonnull
  @JsonProperty(value = JSON_PROPERTY_TOPIC, required = true)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public String getTopic() {
    return topic;
  }


  @JsonProperty(value = JSON_PROPERTY_TOPIC, required = true)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setTopic(@Nonnull String topic) {
    this.topic = topic;
  }


  public CloseConsumerRequest consumerId(@Nonnull Long consumerId) {
    this.consumerId = consumerId;
    return this;
  }

   /**
   * Get consumerId
   * @return consumerId
  **/
  @Nonnull
  @JsonProperty(value = JSON_PROPERTY_CONSUMER_ID, required = true)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public Long getConsumerId() {
    return consumerId;
  }


  @JsonProperty(value = JSON_PROPERTY_CONSUMER_ID, required = true)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setConsumerId(@Nonnull Long consumerId) {
    this.consumerId = consumerId;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes instead of using instanceof means a subclass instance never equals
    // this one, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CloseConsumerRequest closeConsumerRequest = (CloseConsumerRequest) o;
    return Objects.equals(this.subscriptionName, closeConsumerRequest.subscriptionName) &&
        Objects.equals(this.namespace, closeConsumerRequest.namespace) &&
        Objects.equals(this.topic, closeConsumerRequest.topic) &&
        Objects.equals(this.consumerId, closeConsumerRequest.consumerId);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal requests get equal hashes. Null
    // fields are accepted.
    return Objects.hash(subscriptionName, namespace, topic, consumerId);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CloseConsumerRequest {\n");
    sb.append("    subscriptionName: ").append(toIndentedString(subscriptionName)).append("\n");
    sb.append("    namespace: ").append(toIndentedString(namespace)).append("\n");
    sb.append("    topic: ").append(toIndentedString(topic)).append("\n");
    sb.append("    consumerId: ").append(toIndentedString(consumerId)).append("\n");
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
    // Indents continuation lines so that nested values line up inside the block. A two-line value
    // a, b comes back as a, a newline, four spaces, then b.
    return o.toString().replace("\n", "\n    ");
  }

}
