/*
 * Carries the body of a consumer registration: the topics to subscribe to, whether those names are
 * wildcards, and where a new consumer starts reading. The nested enum maps its two constants to
 * lowercase JSON strings, writing through getValue and reading through fromValue. Fields start
 * null, are filled through setters, and are left out of the written JSON while null.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

import java.util.List;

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

    /**
     * The lowercase wire string. JSON writing and toString both return it.
     */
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

    /**
     * Jackson calls this to read the enum from JSON. The match is exact and case-sensitive:
     * "latest" gives LATEST, while "LATEST" or null matches no constant and reaches the throw
     * below.
     */
    @JsonCreator
    public static InitialPositionEnum fromValue(String value) {
      for (InitialPositionEnum b : InitialPositionEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      // An unknown string fails the whole read instead of becoming null. For input "first" the
      // message is Unexpected value 'first'.
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  public static final String JSON_PROPERTY_TOPICS = "topics";
  @Nullable
  private List<String> topics;

  public static final String JSON_PROPERTY_WILDCARD = "wildcard";
  // A boxed Boolean, so null (not sent) stays distinct from an explicit false.
  @Nullable
  private Boolean wildcard;

  public static final String JSON_PROPERTY_INITIAL_POSITION = "initial-position";
  @Nullable
  private InitialPositionEnum initialPosition;

  public RegisterConsumerRequest() {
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


  // Stores the caller's list as given, without copying it.
  @JsonProperty(value = JSON_PROPERTY_TOPICS, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTopics(@Nullable List<String> topics) {
    this.topics = topics;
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

}
