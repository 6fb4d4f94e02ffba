package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;

/**
 * RegisterConsumerRequest
 */
@JsonPropertyOrder({
  RegisterConsumerRequest.JSON_PROPERTY_TOPICS,
  RegisterConsumerRequest.JSON_PROPERTY_WILDCARD,
  RegisterConsumerRequest.JSON_PROPERTY_INITIAL_POSITION
})
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class RegisterConsumerRequest {
  /**
   * Gets or Sets initialPositionEnum
   */
  public enum InitialPositionEnum {
    EARLIEST("earliest"),
    LATEST("latest");

    private final String value;

    InitialPositionEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    @JsonCreator
    public static InitialPositionEnum fromValue(String value) {
      for (InitialPositionEnum b : InitialPositionEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  public static final String JSON_PROPERTY_TOPICS = "topics";
  @Nullable
  private List<String> topics;

  public static final String JSON_PROPERTY_WILDCARD = "wildcard";
  @Nullable
  private Boolean wildcard;

  public static final String JSON_PROPERTY_INITIAL_POSITION = "initial-position";
  @Nullable
  private InitialPositionEnum initialPosition;

  public RegisterConsumerRequest() {
  }

  public RegisterConsumerRequest topics(@Nullable List<String> topics) {
    this.topics = topics;
    return this;
  }

   /**
   * Get topics
   * @return topics
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_TOPICS, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<String> getTopics() {
    return topics;
  }


  @JsonProperty(value = JSON_PROPERTY_TOPICS, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTopics(@Nullable List<String> topics) {
    this.topics = topics;
  }


  public RegisterConsumerRequest wildcard(@Nullable Boolean wildcard) {
    this.wildcard = wildcard;
    return this;
  }

   /**
   * Get wildcard
   * @return wildcard
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_WILDCARD, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Boolean getWildcard() {
    return wildcard;
  }


  @JsonProperty(value = JSON_PROPERTY_WILDCARD, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setWildcard(@Nullable Boolean wildcard) {
    this.wildcard = wildcard;
  }


  public RegisterConsumerRequest initialPosition(@Nullable InitialPositionEnum initialPosition) {
    this.initialPosition = initialPosition;
    return this;
  }

   /**
   * Get initialPosition
   * @return initialPosition
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_INITIAL_POSITION, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public InitialPositionEnum getInitialPosition() {
    return initialPosition;
  }


  @JsonProperty(value = JSON_PROPERTY_INITIAL_POSITION, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setInitialPosition(@Nullable InitialPositionEnum initialPosition) {
    this.initialPosition = initialPosition;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RegisterConsumerRequest registerConsumerRequest = (RegisterConsumerRequest) o;
    return Objects.equals(this.topics, registerConsumerRequest.topics) &&
        Objects.equals(this.wildcard, registerConsumerRequest.wildcard) &&
        Objects.equals(this.initialPosition, registerConsumerRequest.initialPosition);
  }

  @Override
  public int hashCode() {
    return Objects.hash(topics, wildcard, initialPosition);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RegisterConsumerRequest {\n");
    sb.append("    topics: ").append(toIndentedString(topics)).append("\n");
    sb.append("    wildcard: ").append(toIndentedString(wildcard)).append("\n");
    sb.append("    initialPosition: ").append(toIndentedString(initialPosition)).append("\n");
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
