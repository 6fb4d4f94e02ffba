/*
 * Holds three optional Integer settings as a mutable JSON object whose keys are hyphenated. Each
 * value is set through a chaining method or a plain setter, and neither checks for null or range,
 * so zero or negative numbers pass through unchanged. Jackson writes only the fields that are not
 * null and reads keys back through the setters. equals, hashCode and toString cover all three
 * fields.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * QueryRateLimiterSettings
 */
@JsonPropertyOrder({
    // The written JSON lists whichever keys are present in this order.
    QueryRateLimiterSettings.JSON_PROPERTY_PERMITS_PER_TIME_FRAME,
    QueryRateLimiterSettings.JSON_PROPERTY_TIME_FRAME_MILLIS,
    QueryRateLimiterSettings.JSON_PROPERTY_MAX_WAIT_MILLIS
})
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class QueryRateLimiterSettings {
  // The hyphenated key differs from the Java name, so a camelCase key such as permitsPerTimeFrame
  // in incoming JSON is not one of the keys mapped here.
  public static final String JSON_PROPERTY_PERMITS_PER_TIME_FRAME = "permits-per-time-frame";
  // Null means unset. It is the state after the no-argument constructor and the value that
  // serialization leaves out.
  @Nullable
  private Integer permitsPerTimeFrame;

  public static final String JSON_PROPERTY_TIME_FRAME_MILLIS = "time-frame-millis";
  @Nullable
  private Integer timeFrameMillis;

  public static final String JSON_PROPERTY_MAX_WAIT_MILLIS = "max-wait-millis";
  @Nullable
  private Integer maxWaitMillis;

  public QueryRateLimiterSettings() { 
  }

  public QueryRateLimiterSettings permitsPerTimeFrame(@Nullable Integer permitsPerTimeFrame) {
    this.permitsPerTimeFrame = permitsPerTimeFrame;
    return this;
  }

  /**
   * Get permitsPerTimeFrame
   * @return permitsPerTimeFrame
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_PERMITS_PER_TIME_FRAME, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getPermitsPerTimeFrame() {
    // USE_DEFAULTS defers to the class-level NON_DEFAULT rule, so a null here drops the key. For
    // example, with only timeFrameMillis set to 1000, the output holds just the time-frame-millis
    // key with 1000.
    return permitsPerTimeFrame;
  }


  // Jackson calls the annotated setters when reading. An absent key leaves its field null, since
  // required is false.
  @JsonProperty(value = JSON_PROPERTY_PERMITS_PER_TIME_FRAME, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPermitsPerTimeFrame(@Nullable Integer permitsPerTimeFrame) {
    this.permitsPerTimeFrame = permitsPerTimeFrame;
  }


  public QueryRateLimiterSettings timeFrameMillis(@Nullable Integer timeFrameMillis) {
    this.timeFrameMillis = timeFrameMillis;
    return this;
  }

   /**
   * Get timeFrameMillis
   * @return timeFrameMillis
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_TIME_FRAME_MILLIS, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getTimeFrameMillis() {
    return timeFrameMillis;
  }


  @JsonProperty(value = JSON_PROPERTY_TIME_FRAME_MILLIS, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTimeFrameMillis(@Nullable Integer timeFrameMillis) {
    this.timeFrameMillis = timeFrameMillis;
  }


  public QueryRateLimiterSettings maxWaitMillis(@Nullable Integer maxWaitMillis) {
    this.maxWaitMillis = maxWaitMillis;
    return this;
  }

   /**
   * Get maxWaitMillis
   * @return maxWaitMillis
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_MAX_WAIT_MILLIS, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getMaxWaitMillis() {
    return maxWaitMillis;
  }


  @JsonProperty(value = JSON_PROPERTY_MAX_WAIT_MILLIS, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMaxWaitMillis(@Nullable Integer maxWaitMillis) {
    this.maxWaitMillis = maxWaitMillis;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class comparison keeps instances of any subclass unequal to this type.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryRateLimiterSettings queryRateLimiterSettings = (QueryRateLimiterSettings) o;
    return Objects.equals(this.permitsPerTimeFrame, queryRateLimiterSettings.permitsPerTimeFrame) &&
        Objects.equals(this.timeFrameMillis, queryRateLimiterSettings.timeFrameMillis) &&
        Objects.equals(this.maxWaitMillis, queryRateLimiterSettings.maxWaitMillis);
  }

  @Override
  public int hashCode() {
    // Two instances with all three fields null are equal and hash the same, as does any pair with
    // matching values.
    return Objects.hash(permitsPerTimeFrame, timeFrameMillis, maxWaitMillis);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class QueryRateLimiterSettings {\n");
    sb.append("    permitsPerTimeFrame: ").append(toIndentedString(permitsPerTimeFrame)).append("\n");
    sb.append("    timeFrameMillis: ").append(toIndentedString(timeFrameMillis)).append("\n");
    sb.append("    maxWaitMillis: ").append(toIndentedString(maxWaitMillis)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as null instead of being skipped, so toString shows every key even when
    // the JSON would omit it.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
