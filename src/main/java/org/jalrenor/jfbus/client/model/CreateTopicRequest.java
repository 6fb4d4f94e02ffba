/*
 * JSON body for topic creation. It has an optional partitions count that is set fluently and
 * written out through the annotated getter; a null count is left out of the JSON.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * CreateTopicRequest
 */
@JsonPropertyOrder({
  CreateTopicRequest.JSON_PROPERTY_PARTITIONS
})
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class CreateTopicRequest {
  public static final String JSON_PROPERTY_PARTITIONS = "partitions";
  @Nullable
  private Integer partitions;

  public CreateTopicRequest() {
  }

  // Returns this so calls can be chained, for example new CreateTopicRequest().partitions(3);
  // passing null clears the count.
  public CreateTopicRequest partitions(@Nullable Integer partitions) {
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

}
