package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * Topic
 */
@JsonPropertyOrder({
  Topic.JSON_PROPERTY_NAMESPACE,
  Topic.JSON_PROPERTY_TOPIC_NAME,
  Topic.JSON_PROPERTY_PARTITIONS
})
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class Topic {
  public static final String JSON_PROPERTY_NAMESPACE = "namespace";
  @Nullable
  private String namespace;

  public static final String JSON_PROPERTY_TOPIC_NAME = "topic-name";
  @Nullable
  private String topicName;

  public static final String JSON_PROPERTY_PARTITIONS = "partitions";
  @Nullable
  private Integer partitions;

  public Topic() {
  }

  public Topic namespace(@Nullable String namespace) {
    this.namespace = namespace;
    return this;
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


  public Topic topicName(@Nullable String topicName) {
    this.topicName = topicName;
    return this;
  }

   /**
   * Get topicName
   * @return topicName
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_TOPIC_NAME, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getTopicName() {
    return topicName;
  }


  @JsonProperty(value = JSON_PROPERTY_TOPIC_NAME, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTopicName(@Nullable String topicName) {
    this.topicName = topicName;
  }


  public Topic partitions(@Nullable Integer partitions) {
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
    Topic topic = (Topic) o;
    return Objects.equals(this.namespace, topic.namespace) &&
        Objects.equals(this.topicName, topic.topicName) &&
        Objects.equals(this.partitions, topic.partitions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespace, topicName, partitions);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Topic {\n");
    sb.append("    namespace: ").append(toIndentedString(namespace)).append("\n");
    sb.append("    topicName: ").append(toIndentedString(topicName)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }

}
