/*
 * Groups a subscription's name and tenant with its per-partition cursor states as a JSON-mapped
 * value object. The cursor list starts empty and can be replaced wholesale through cursors or
 * setCursors, or grown one element at a time through addCursorsItem. All three properties fall
 * back to the class-level NON_DEFAULT rule, so a null name or tenant and an empty cursor list are
 * left out of written JSON. equals, hashCode and toString cover the same three fields and rely on
 * SubscriptionPartitionState for each cursor.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Subscription state per partition (with most recent updates from this node)
 */
@JsonPropertyOrder({
  TopicSubscriptionState.JSON_PROPERTY_NAME,
  TopicSubscriptionState.JSON_PROPERTY_TENANT,
  TopicSubscriptionState.JSON_PROPERTY_CURSORS
})
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@SuppressWarnings("unused")
public class TopicSubscriptionState {
  public static final String JSON_PROPERTY_NAME = "name";
  @jakarta.annotation.Nullable
  private String name;

  public static final String JSON_PROPERTY_TENANT = "tenant";
  @jakarta.annotation.Nullable
  private String tenant;

  public static final String JSON_PROPERTY_CURSORS = "cursors";
  // Starts as an empty ArrayList so addCursorsItem and callers of getCursors can add without a
  // null check, until null is set explicitly.
  @jakarta.annotation.Nullable
  private List<SubscriptionPartitionState> cursors = new ArrayList<>();

  public TopicSubscriptionState() {
  }

  public TopicSubscriptionState name(@jakarta.annotation.Nullable String name) {
    
    this.name = name;
    return this;
  }

   /**
   * Name
   * @return name
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getName() {
    return name;
  }


  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setName(@jakarta.annotation.Nullable String name) {
    this.name = name;
  }

  public TopicSubscriptionState tenant(@jakarta.annotation.Nullable String tenant) {
    
    this.tenant = tenant;
    return this;
  }

   /**
   * Tenant
   * @return tenant
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_TENANT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getTenant() {
    return tenant;
  }


  @JsonProperty(JSON_PROPERTY_TENANT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTenant(@jakarta.annotation.Nullable String tenant) {
    this.tenant = tenant;
  }

  // Stores the given list reference itself, so later changes the caller makes to that list show up
  // here; null is accepted, and addCursorsItem recovers from it.
  public TopicSubscriptionState cursors(@jakarta.annotation.Nullable List<SubscriptionPartitionState> cursors) {
    
    this.cursors = cursors;
    return this;
  }

  public TopicSubscriptionState addCursorsItem(SubscriptionPartitionState cursorsItem) {
    // Recreates the list when cursors or setCursors left it null; otherwise it appends in call
    // order and keeps duplicates.
    if (this.cursors == null) {
      this.cursors = new ArrayList<>();
    }
    this.cursors.add(cursorsItem);
    return this;
  }

   /**
   * Cursors
   * @return cursors
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_CURSORS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<SubscriptionPartitionState> getCursors() {
    // Returns the live list rather than a copy, so adding to it changes this object's state and
    // its hash.
    return cursors;
  }


  @JsonProperty(JSON_PROPERTY_CURSORS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCursors(@jakarta.annotation.Nullable List<SubscriptionPartitionState> cursors) {
    this.cursors = cursors;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TopicSubscriptionState topicSubscriptionState = (TopicSubscriptionState) o;
    // Cursor lists compare by List.equals, so order matters: the same states in a different order
    // make two objects unequal.
    return Objects.equals(this.name, topicSubscriptionState.name) &&
        Objects.equals(this.tenant, topicSubscriptionState.tenant) &&
        Objects.equals(this.cursors, topicSubscriptionState.cursors);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, tenant, cursors);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TopicSubscriptionState {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    tenant: ").append(toIndentedString(tenant)).append("\n");
    // The list's own toString prints each cursor's multi-line text inside brackets, and
    // toIndentedString moves those lines four spaces further in.
    sb.append("    cursors: ").append(toIndentedString(cursors)).append("\n");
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
    // Same indentation rule as in SubscriptionPartitionState, applied here to name, tenant and the
    // cursor list.
    return o.toString().replace("\n", "\n    ");
  }

}
