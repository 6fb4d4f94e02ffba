/*
 * Holds one partition's consumer position and lock state as a JSON-mapped value object. Partition
 * and anchor are always written; every other property is written only when it differs from its
 * default, which is null here. Each property has a fluent method that assigns and returns this for
 * chaining, plus a getter/setter pair that Jackson reaches through its @JsonProperty annotations.
 * Nothing validates values on assignment, so the Nonnull markers are advisory only. equals,
 * hashCode and toString all cover the same ten fields, and toString passes nested values through
 * toIndentedString.
 */
package org.jalrenor.jfbus.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Current state of a single partition within a subscription
 */
@JsonPropertyOrder({
        // Fixes the key order in written JSON, so a new property has to be listed here to get a
        // defined position among the others.
        SubscriptionPartitionState.JSON_PROPERTY_PARTITION,
        SubscriptionPartitionState.JSON_PROPERTY_ANCHOR,
        SubscriptionPartitionState.JSON_PROPERTY_RETRIES,
        SubscriptionPartitionState.JSON_PROPERTY_LAST_BATCH_SIZE,
        SubscriptionPartitionState.JSON_PROPERTY_LAST_CONSUMED_EVENT_ID,
        SubscriptionPartitionState.JSON_PROPERTY_LOCKED_BY,
        SubscriptionPartitionState.JSON_PROPERTY_LOCKED_SINCE,
        SubscriptionPartitionState.JSON_PROPERTY_LOCK_EXPIRES_AT,
        SubscriptionPartitionState.JSON_PROPERTY_UPDATED_AT,
        SubscriptionPartitionState.JSON_PROPERTY_BACKLOG_SIZE
})
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@SuppressWarnings("unused")
public class SubscriptionPartitionState {
    public static final String JSON_PROPERTY_PARTITION = "partition";
    // Marked required and non-null, but nothing in this class rejects null: a fresh instance holds
    // null until partition or setPartition is called.
    @jakarta.annotation.Nonnull
    private Integer partition;

    public static final String JSON_PROPERTY_ANCHOR = "anchor";
    // Kept as Long rather than Integer, so anchors above 2147483647 still fit; like partition it
    // stays null until set.
    @jakarta.annotation.Nonnull
    private Long anchor;

    public static final String JSON_PROPERTY_RETRIES = "retries";
    // Boxed so that an absent value stays null and is then omitted from JSON, while an explicit 0
    // differs from the null default and is written.
    @jakarta.annotation.Nullable
    private Integer retries;

    public static final String JSON_PROPERTY_LAST_BATCH_SIZE = "lastBatchSize";
    @jakarta.annotation.Nullable
    private Integer lastBatchSize;

    public static final String JSON_PROPERTY_LAST_CONSUMED_EVENT_ID = "lastConsumedEventId";
    // Held as Long, matching the width of anchor, and null until a value is assigned.
    @jakarta.annotation.Nullable
    private Long lastConsumedEventId;

    public static final String JSON_PROPERTY_LOCKED_BY = "lockedBy";
    // Left null when no value was supplied, and then omitted from written JSON like the other
    // nullable fields.
    @jakarta.annotation.Nullable
    private Long lockedBy;

    public static final String JSON_PROPERTY_LOCKED_SINCE = "lockedSince";
    // Writing or reading OffsetDateTime through Jackson needs the java.time module registered on
    // the ObjectMapper; this field carries no format of its own.
    @jakarta.annotation.Nullable
    private OffsetDateTime lockedSince;

    public static final String JSON_PROPERTY_LOCK_EXPIRES_AT = "lockExpiresAt";
    @jakarta.annotation.Nullable
    private OffsetDateTime lockExpiresAt;

    public static final String JSON_PROPERTY_UPDATED_AT = "updatedAt";
    @jakarta.annotation.Nullable
    private OffsetDateTime updatedAt;

    public static final String JSON_PROPERTY_BACKLOG_SIZE = "backlogSize";
    @jakarta.annotation.Nullable
    private Integer backlogSize;

    // Jackson needs this no-arg constructor to create an instance before it calls the setters, and
    // every field starts as null.
    public SubscriptionPartitionState() {
    }

    // Assigns without a null check and returns this, so calls chain, for example new
    // SubscriptionPartitionState().partition(3).anchor(120L) yields partition 3 and anchor 120.
    public SubscriptionPartitionState partition(@jakarta.annotation.Nonnull Integer partition) {
        
        this.partition = partition;
        return this;
    }

    /**
     * Partition
     * @return partition
     */
    @jakarta.annotation.Nonnull
    @JsonProperty(value = JSON_PROPERTY_PARTITION, required = true)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)

    public Integer getPartition() {
        return partition;
    }


    // The setter repeats the getter's annotations so that reading and writing JSON agree on the
    // key, the required flag and the ALWAYS rule that writes partition even when it is null.
    @JsonProperty(value = JSON_PROPERTY_PARTITION, required = true)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setPartition(@jakarta.annotation.Nonnull Integer partition) {
        this.partition = partition;
    }

    // Same fluent pattern as partition: no check, direct assignment, returns this.
    public SubscriptionPartitionState anchor(@jakarta.annotation.Nonnull Long anchor) {
        
        this.anchor = anchor;
        return this;
    }

    /**
     * The anchor to start from
     * @return anchor
     */
    @jakarta.annotation.Nonnull
    @JsonProperty(value = JSON_PROPERTY_ANCHOR, required = true)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)

    public Long getAnchor() {
        return anchor;
    }


    @JsonProperty(value = JSON_PROPERTY_ANCHOR, required = true)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setAnchor(@jakarta.annotation.Nonnull Long anchor) {
        this.anchor = anchor;
    }

    public SubscriptionPartitionState retries(@jakarta.annotation.Nullable Integer retries) {
        
        this.retries = retries;
        return this;
    }

    /**
     * Subscription consumer tries since the last successful batch
     * @return retries
     */
    @jakarta.annotation.Nullable
    @JsonProperty(JSON_PROPERTY_RETRIES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Integer getRetries() {
        return retries;
    }


    // USE_DEFAULTS falls back to the class-level NON_DEFAULT rule, so a null retries is left out
    // of written JSON, while partition and anchor, marked ALWAYS, are written even when null.
    @JsonProperty(JSON_PROPERTY_RETRIES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setRetries(@jakarta.annotation.Nullable Integer retries) {
        this.retries = retries;
    }

    public SubscriptionPartitionState lastBatchSize(@jakarta.annotation.Nullable Integer lastBatchSize) {
        
        this.lastBatchSize = lastBatchSize;
        return this;
    }

    /**
     * The size of the last batch consumed by this subscription for the partition
     * @return lastBatchSize
     */
    @jakarta.annotation.Nullable
    @JsonProperty(JSON_PROPERTY_LAST_BATCH_SIZE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Integer getLastBatchSize() {
        return lastBatchSize;
    }


    @JsonProperty(JSON_PROPERTY_LAST_BATCH_SIZE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setLastBatchSize(@jakarta.annotation.Nullable Integer lastBatchSize) {
        this.lastBatchSize = lastBatchSize;
    }

    public SubscriptionPartitionState lastConsumedEventId(@jakarta.annotation.Nullable Long lastConsumedEventId) {
        
        this.lastConsumedEventId = lastConsumedEventId;
        return this;
    }

    /**
     * The last event ID consumed in the subscription for this partition
     * @return lastConsumedEventId
     */
    @jakarta.annotation.Nullable
    @JsonProperty(JSON_PROPERTY_LAST_CONSUMED_EVENT_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Long getLastConsumedEventId() {
        return lastConsumedEventId;
    }


    @JsonProperty(JSON_PROPERTY_LAST_CONSUMED_EVENT_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setLastConsumedEventId(@jakarta.annotation.Nullable Long lastConsumedEventId) {
        this.lastConsumedEventId = lastConsumedEventId;
    }

    // Overwrites any earlier value; the lock timestamps are separate fields, and nothing here
    // keeps them in step with lockedBy.
    public SubscriptionPartitionState lockedBy(@jakarta.annotation.Nullable Long lockedBy) {
        
        this.lockedBy = lockedBy;
        return this;
    }

    /**
     * The latest consumer ID that locked the partition
     * @return lockedBy
     */
    @jakarta.annotation.Nullable
    @JsonProperty(JSON_PROPERTY_LOCKED_BY)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Long getLockedBy() {
        return lockedBy;
    }


    @JsonProperty(JSON_PROPERTY_LOCKED_BY)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setLockedBy(@jakarta.annotation.Nullable Long lockedBy) {
        this.lockedBy = lockedBy;
    }

    public SubscriptionPartitionState lockedSince(@jakarta.annotation.Nullable OffsetDateTime lockedSince) {
        
        this.lockedSince = lockedSince;
        return this;
    }

    /**
     * The time at which the latest request to lock the partition was received by this node
     * @return lockedSince
     */
    @jakarta.annotation.Nullable
    @JsonProperty(JSON_PROPERTY_LOCKED_SINCE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public OffsetDateTime getLockedSince() {
        return lockedSince;
    }


    @JsonProperty(JSON_PROPERTY_LOCKED_SINCE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setLockedSince(@jakarta.annotation.Nullable OffsetDateTime lockedSince) {
        this.lockedSince = lockedSince;
    }

    // Stored as given; no check ties it to lockedSince, so an expiry earlier than the lock time is
    // accepted unchanged.
    public SubscriptionPartitionState lockExpiresAt(@jakarta.annotation.Nullable OffsetDateTime lockExpiresAt) {
        
        this.lockExpiresAt = lockExpiresAt;
        return this;
    }

    /**
     * The time at which the lock on the partition will expire
     * @return lockExpiresAt
     */
    @jakarta.annotation.Nullable
    @JsonProperty(JSON_PROPERTY_LOCK_EXPIRES_AT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public OffsetDateTime getLockExpiresAt() {
        return lockExpiresAt;
    }


    @JsonProperty(JSON_PROPERTY_LOCK_EXPIRES_AT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setLockExpiresAt(@jakarta.annotation.Nullable OffsetDateTime lockExpiresAt) {
        this.lockExpiresAt = lockExpiresAt;
    }

    public SubscriptionPartitionState updatedAt(@jakarta.annotation.Nullable OffsetDateTime updatedAt) {
        
        this.updatedAt = updatedAt;
        return this;
    }

    /**
     * The time at which the last batch was consumed by this subscription for the partition
     * @return updatedAt
     */
    @jakarta.annotation.Nullable
    @JsonProperty(JSON_PROPERTY_UPDATED_AT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public OffsetDateTime getUpdatedAt() {
        return updatedAt;
    }


    @JsonProperty(JSON_PROPERTY_UPDATED_AT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setUpdatedAt(@jakarta.annotation.Nullable OffsetDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    // Last fluent method in the JSON order; like the others it allows null, which drops
    // backlogSize from written JSON.
    public SubscriptionPartitionState backlogSize(@jakarta.annotation.Nullable Integer backlogSize) {
        
        this.backlogSize = backlogSize;
        return this;
    }

    /**
     * The size of the backlog for the subscription and partition. This is the number of events that are ready to be consumed but have not yet been consumed.
     * @return backlogSize
     */
    @jakarta.annotation.Nullable
    @JsonProperty(JSON_PROPERTY_BACKLOG_SIZE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Integer getBacklogSize() {
        return backlogSize;
    }


    @JsonProperty(JSON_PROPERTY_BACKLOG_SIZE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setBacklogSize(@jakarta.annotation.Nullable Integer backlogSize) {
        this.backlogSize = backlogSize;
    }

    // Two states are equal only when they have exactly the same class and all ten fields match by
    // Objects.equals, which treats two nulls as equal; using getClass rather than instanceof means
    // a subclass instance never equals a base instance.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SubscriptionPartitionState subscriptionPartitionState = (SubscriptionPartitionState) o;
        return Objects.equals(this.partition, subscriptionPartitionState.partition) &&
                Objects.equals(this.anchor, subscriptionPartitionState.anchor) &&
                Objects.equals(this.retries, subscriptionPartitionState.retries) &&
                Objects.equals(this.lastBatchSize, subscriptionPartitionState.lastBatchSize) &&
                Objects.equals(this.lastConsumedEventId, subscriptionPartitionState.lastConsumedEventId) &&
                Objects.equals(this.lockedBy, subscriptionPartitionState.lockedBy) &&
                Objects.equals(this.lockedSince, subscriptionPartitionState.lockedSince) &&
                Objects.equals(this.lockExpiresAt, subscriptionPartitionState.lockExpiresAt) &&
                Objects.equals(this.updatedAt, subscriptionPartitionState.updatedAt) &&
                Objects.equals(this.backlogSize, subscriptionPartitionState.backlogSize);
    }

    // Hashes the same ten fields as equals, so equal states give equal hashes; the fields are
    // mutable, so changing one after the object is used as a HashSet element or HashMap key stops
    // it from being found again.
    @Override
    public int hashCode() {
        return Objects.hash(partition, anchor, retries, lastBatchSize, lastConsumedEventId, lockedBy, lockedSince, lockExpiresAt, updatedAt, backlogSize);
    }

    @Override
    public String toString() {
        // Builds a multi-line dump with one four-space-indented line per field, in the same order
        // as the JSON keys.
        StringBuilder sb = new StringBuilder();
        sb.append("class SubscriptionPartitionState {\n");
        sb.append("    partition: ").append(toIndentedString(partition)).append("\n");
        sb.append("    anchor: ").append(toIndentedString(anchor)).append("\n");
        sb.append("    retries: ").append(toIndentedString(retries)).append("\n");
        sb.append("    lastBatchSize: ").append(toIndentedString(lastBatchSize)).append("\n");
        sb.append("    lastConsumedEventId: ").append(toIndentedString(lastConsumedEventId)).append("\n");
        sb.append("    lockedBy: ").append(toIndentedString(lockedBy)).append("\n");
        sb.append("    lockedSince: ").append(toIndentedString(lockedSince)).append("\n");
        sb.append("    lockExpiresAt: ").append(toIndentedString(lockExpiresAt)).append("\n");
        sb.append("    updatedAt: ").append(toIndentedString(updatedAt)).append("\n");
        sb.append("    backlogSize: ").append(toIndentedString(backlogSize)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // Returns the text null instead of calling toString on a null reference.
        if (o == null) {
            return "null";
        }
        // Indents the continuation lines of a nested value: a value whose text is a, newline, b
        // becomes a, newline, four spaces, b, which lines up under the field prefix.
        return o.toString().replace("\n", "\n    ");
    }

}
