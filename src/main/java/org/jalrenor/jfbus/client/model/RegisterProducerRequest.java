/*
 * Holds three optional strings, client, name and group, as the JSON body of a producer
 * registration. They are set by chaining methods or plain setters, and neither trims nor checks
 * the value. On writing, the class-level NON_DEFAULT rule drops any field still null, so a request
 * with only name set sends just the name key. equals, hashCode and toString all use the same three
 * fields.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * RegisterProducerRequest
 */
@JsonPropertyOrder({
    // Sets the key order of the written JSON to client, name, group.
    RegisterProducerRequest.JSON_PROPERTY_CLIENT,
    RegisterProducerRequest.JSON_PROPERTY_NAME,
    RegisterProducerRequest.JSON_PROPERTY_GROUP
})
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class RegisterProducerRequest {
  // These keys match the Java field names exactly. Renaming a constant changes the JSON key even
  // if the field keeps its name.
  public static final String JSON_PROPERTY_CLIENT = "client";
  @Nullable
  private String client;

  public static final String JSON_PROPERTY_NAME = "name";
  @Nullable
  private String name;

  public static final String JSON_PROPERTY_GROUP = "group";
  @Nullable
  private String group;

  public RegisterProducerRequest() { 
  }

  // Stores the value and returns this. An empty string is kept as is and, unlike null, is not the
  // constructor's default, so it is still written.
  public RegisterProducerRequest client(@Nullable String client) {
    this.client = client;
    return this;
  }

   /**
   * Get client
   * @return client
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_CLIENT, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getClient() {
    return client;
  }


  // Used by Jackson on reading. A missing key never calls it, so the field keeps the null left by
  // the constructor.
  @JsonProperty(value = JSON_PROPERTY_CLIENT, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setClient(@Nullable String client) {
    this.client = client;
  }


  public RegisterProducerRequest name(@Nullable String name) {
    this.name = name;
    return this;
  }

   /**
   * Get name
   * @return name
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_NAME, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getName() {
    return name;
  }


  @JsonProperty(value = JSON_PROPERTY_NAME, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setName(@Nullable String name) {
    this.name = name;
  }


  public RegisterProducerRequest group(@Nullable String group) {
    this.group = group;
    return this;
  }

   /**
   * Get group
   * @return group
  **/
  @Nullable
  @JsonProperty(value = JSON_PROPERTY_GROUP, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getGroup() {
    return group;
  }


  @JsonProperty(value = JSON_PROPERTY_GROUP, required = false)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setGroup(@Nullable String group) {
    this.group = group;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RegisterProducerRequest registerProducerRequest = (RegisterProducerRequest) o;
    // A null on both sides counts as a match, so a fresh request equals another fresh request.
    return Objects.equals(this.client, registerProducerRequest.client) &&
        Objects.equals(this.name, registerProducerRequest.name) &&
        Objects.equals(this.group, registerProducerRequest.group);
  }

  @Override
  public int hashCode() {
    // Objects.hash accepts null fields and matches equals field for field.
    return Objects.hash(client, name, group);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RegisterProducerRequest {\n");
    sb.append("    client: ").append(toIndentedString(client)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    group: ").append(toIndentedString(group)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null prints as the text null, so an unset field and the string "null" look the same in
    // toString output.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
