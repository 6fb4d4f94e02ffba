/*
 * Describes one topic as a namespace, a topic name and a partition count. Jackson maps these
 * through paired getters and setters that share each JSON property name. Fields start null and are
 * left out of the written JSON while null.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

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

  // Hyphenated JSON name, which differs from the Java name topicName.
  public static final String JSON_PROPERTY_TOPIC_NAME = "topic-name";
  @Nullable
  private String topicName;

  public static final String JSON_PROPERTY_PARTITIONS = "partitions";
  // A boxed Integer, so an unset count is null rather than 0. The setter does not check that the
  // count is positive.
  @Nullable
  private Integer partitions;

  public Topic() {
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

}
