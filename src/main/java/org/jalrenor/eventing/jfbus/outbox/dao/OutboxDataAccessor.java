package org.jalrenor.eventing.jfbus.outbox.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.dto.EventRecord;
import org.jalrenor.eventing.jfbus.outbox.exception.OutboxException;

/**
 * Data accessor for outbox table operations including partition management.
 * <p>
 * This coordinates between {@link OutboxSchemaInitializer} (schema setup) and
 * {@link EventRecordMapper} (data mapping) to provide all outbox database operations.
 * </p>
 *
 * @see PartitionSqlDialect
 */
@Slf4j
public class OutboxDataAccessor {

	/**
	 * Timestamp formatter for partition boundaries.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
		.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS")
		.withZone(ZoneOffset.UTC);

	/**
	 * Shared event mapper instance.
	 */
	private static final EventRecordMapper EVENT_MAPPER = new EventRecordMapper();

	private final OutboxSqlDialect sqlDialect;
	private final PartitionSqlDialect partitionDialect;
	private final String tableName;

	/**
	 * Creates a new data accessor for the given SQL dialect and table name.
	 *
	 * @param sqlDialect the SQL dialect for the database
	 * @param tableName  the outbox table name
	 */
	public OutboxDataAccessor(OutboxSqlDialect sqlDialect, String tableName) {
		this.sqlDialect = sqlDialect;
		// Dialects that are not a PartitionSqlDialect leave this null. Every partition method then
		// returns early, and retention falls back to row deletes.
		this.partitionDialect = sqlDialect instanceof PartitionSqlDialect dialect ? dialect : null;
		this.tableName = tableName;
	}

	/**
	 * Initializes the outbox table schema.
	 *
	 * @param bridge              the outbox database bridge
	 * @param partitionSizeHours  the initial partition size in hours
	 */
	public void initialize(OutboxDatabaseBridge bridge, int partitionSizeHours) {
		// A schema failure is fatal. A failure to ensure partition coverage below is only logged.
		OutboxSchemaInitializer schemaInitializer = new OutboxSchemaInitializer(bridge, tableName);
		try {
			schemaInitializer.initialize();
		} catch (SQLException e) {
			throw new OutboxException("Failed to initialize outbox table", e);
		}

		// Ensure partition coverage exists (handles stale partitions)
		if (isPartitioningSupported()) {
			try {
				createPartitionIfNeeded(bridge, partitionSizeHours);
			} catch (Exception e) {
				// Non-fatal: the partition lifecycle job will handle it
				log.warn("Failed to ensure partition coverage during initialization, partition lifecycle job will handle it: {}", e.getMessage());
			}
		}
	}

	/**
	 * Inserts events into the outbox table.
	 *
	 * @param bridge    the outbox database bridge
	 * @param topicName the topic name
	 * @param namespace the namespace for composite primary key
	 * @param tenantMt  the multi-tenant tenant value
	 * @param events    the events to insert
	 */
	public void insertEvents(OutboxDatabaseBridge bridge, String topicName, String namespace, String tenantMt,
							 List<EventRecord> events) {
		// The topic is checked before the empty-events shortcut, so a blank topic throws even when
		// there is nothing to insert.
		if (topicName == null || topicName.isBlank()) {
			throw new IllegalArgumentException("topicName cannot be null or empty");
		}
		if (events == null || events.isEmpty()) {
			log.debug("No events to insert");
			return;
		}

		// One parameter row per event, all sent as a single batch.
		List<Object[]> paramsList = events.stream()
			.map(event -> EVENT_MAPPER.toSqlParameters(event, topicName, namespace, tenantMt))
			.toList();

		try {
			bridge.executeBatch(sqlDialect.getInsertSql(), paramsList);
			log.debug("Inserted {} events into outbox table", events.size());
		} catch (SQLException e) {
			throw new OutboxException("Failed to insert events", e);
		}
	}

	/**
	 * Fetches a batch of events from the outbox table.
	 *
	 * @param bridge    the outbox database bridge
	 * @param batchSize the maximum number of events to fetch
	 * @return list of fetched events
	 */
	public List<EventRecord> fetchEvents(OutboxDatabaseBridge bridge, int batchSize) {
		// Zero or a negative size returns an empty list without querying.
		if (batchSize <= 0) {
			return List.of();
		}

		String sql = sqlDialect.getFetchEventsSql(batchSize);

		try {
			// Every row the fetch SQL returns is mapped. The row limit comes only from the SQL the
			// dialect builds from batchSize.
			List<EventRecord> events = bridge.executeSelect(rs -> {
				List<EventRecord> result = new ArrayList<>();
				while (rs.next()) {
					result.add(EVENT_MAPPER.mapResultSetToEventRecord(rs));
				}
				return result;
			}, sql);

			log.debug("Fetched {} events from outbox table", events.size());
			return events;

		} catch (SQLException e) {
			throw new OutboxException("Failed to fetch events from outbox table", e);
		}
	}

	/**
	 * Deletes events from the outbox table.
	 *
	 * @param bridge the outbox database bridge
	 * @param events the events to delete
	 */
	public void deleteEvents(OutboxDatabaseBridge bridge, List<EventRecord> events) {
		if (events == null || events.isEmpty()) {
			log.debug("No events to delete");
			return;
		}

		try {
			String sql = sqlDialect.getDeleteEventsSql();

			// Events always have created_at since they come from fetchEvents
			List<Object[]> batchParams = events.stream()
				.map(event -> new Object[]{Timestamp.from(event.getCreatedAt()), event.getId()})
				.toList();

			// Parameters are created_at then id, in the dialect's order. Timestamp.from throws
			// NullPointerException on a null createdAt, and that exception is not wrapped here.
			bridge.executeBatch(sql, batchParams);
			log.info("Deleted {} events from outbox table", events.size());

		} catch (SQLException e) {
			throw new OutboxException("Failed to delete events from outbox table", e);
		}
	}

	/**
	 * Returns whether partitioning is supported for this database.
	 *
	 * @return true if partitioning is supported, false otherwise
	 */
	public boolean isPartitioningSupported() {
		return partitionDialect != null;
	}

	/**
	 * Creates a partition if needed for continuous coverage from now.
	 * <p>
	 * If the highest partition upper bound is already in the past, a partition is created
	 * starting from the current moment. Otherwise, if fewer than {@code partitionSizeHours}
	 * remain until that upper bound, a partition is appended starting at the upper bound.
	 * </p>
	 *
	 * @param bridge the outbox database bridge
	 * @param partitionSizeHours the partition size in hours
	 * @return true if a partition was created, false if no partition is needed
	 * @throws OutboxException if the operation fails
	 */
	boolean createPartitionIfNeeded(OutboxDatabaseBridge bridge, int partitionSizeHours) {
		if (partitionDialect == null) {
			log.debug("Partitioning not supported for database type, skipping partition creation");
			return false;
		}

		try {
			// A null bound means no partition was found. This is treated as an error rather than
			// as a reason to create the first partition.
			Instant maxBound = getMaxPartitionBound(bridge);
			if (maxBound == null) {
				throw new OutboxException("No partitions found - outbox table may not be properly initialized");
			}

			Instant now = Instant.now();
			// If maxBound is in the past, no future coverage exists at all.
			// Create a partition starting from NOW.
			if (maxBound.isBefore(now)) {
				log.info("Existing partitions are stale (maxBound={} < now={}), creating partition from current time", maxBound, now);
				// The new partition starts at now, not at maxBound, so nothing covers the span
				// between them.
				createNewPartition(bridge, now, partitionSizeHours);
				return true;
			}

			// maxBound is in the future — check runway from NOW.
			long hoursUntilEnd = Duration.between(now, maxBound).toHours();
			if (hoursUntilEnd < partitionSizeHours) {
				createNewPartition(bridge, maxBound, partitionSizeHours);
				return true;
			}

			log.debug("Current partition has {} hours remaining (threshold: {} hours), no new partition needed",
				hoursUntilEnd, partitionSizeHours);
			return false;
		} catch (SQLException e) {
			throw new OutboxException("Failed to check/create partition", e);
		}
	}

	/**
	 * Creates a partition for a specific time if sufficient coverage doesn't already exist.
	 *
	 * @param bridge the outbox database bridge
	 * @param partitionTime the time for which a partition should exist
	 * @param partitionSizeHours the partition size in hours
	 * @return true if a partition was created, false if coverage already exists or creation failed
	 */
	public boolean createPartitionForTime(OutboxDatabaseBridge bridge, Instant partitionTime, int partitionSizeHours) {
		if (partitionDialect == null) {
			return false;
		}

		try {
			Instant maxBound = getMaxPartitionBound(bridge);
			if (maxBound == null) {
				throw new OutboxException("No partitions found - outbox table may not be properly initialized");
			}

			// If maxBound is in the past relative to the requested time, no future coverage exists.
			// Create a partition from the requested time.
			if (maxBound.isBefore(partitionTime)) {
				log.info("Existing partitions are stale (maxBound={} < partitionTime={}), creating partition from current time",
					maxBound, partitionTime);
				createNewPartition(bridge, partitionTime, partitionSizeHours);
				return true;
			}

			// maxBound is in the future — check actual coverage from the requested time to maxBound
			long hoursOfCoverage = Duration.between(partitionTime, maxBound).toHours();
			if (hoursOfCoverage >= partitionSizeHours) {
				log.debug("Sufficient coverage exists: {} hours from {} (threshold: {} hours)",
					hoursOfCoverage, partitionTime, partitionSizeHours);
				return false; // Sufficient coverage exists
			}

			// Coverage from partitionTime to maxBound is insufficient.
			// Create a partition from maxBound to extend coverage.
			log.debug("Coverage from {} is {} hours (threshold: {} hours), creating new partition from maxBound {}",
				partitionTime, hoursOfCoverage, partitionSizeHours, maxBound);
			createNewPartition(bridge, maxBound, partitionSizeHours);
			return true;

		} catch (SQLException e) {
			// Unlike createPartitionIfNeeded, SQL failures return false instead of throwing. A
			// missing bound still throws OutboxException.
			log.error("Failed to create partition for time {}: {}", partitionTime, e.getMessage());
			return false;
		}
	}

	/**
	 * Deletes empty partitions that are past the deletion grace period.
	 * <p>
	 * The last remaining partition is never dropped.
	 * </p>
	 *
	 * @param bridge the outbox database bridge
	 * @param partitionCount the current number of partitions (used for safety check)
	 * @param gracePeriodHours the grace period after partition end before checking if empty
	 * @param dropTimeoutSeconds the statement timeout for each DROP
	 * @return the number of partitions deleted
	 */
	public int deleteEmptyExpiredPartitions(OutboxDatabaseBridge bridge, int partitionCount, int gracePeriodHours, int dropTimeoutSeconds) {
		if (partitionDialect == null) {
			return 0;
		}

		// partitionCount comes from the caller and is not counted again. The loop guard below
		// trusts it.
		if (partitionCount <= 1) {
			log.debug("Only {} partition(s) exist, skipping empty partition cleanup", partitionCount);
			return 0;
		}

		try {
			// Only partitions whose upper bound lies more than gracePeriodHours in the past are
			// candidates. With 24 hours, a bound must be over a day old.
			Instant cutoff = Instant.now().minus(Duration.ofHours(gracePeriodHours));
			List<String> expiredPartitions = findOldPartitions(bridge, cutoff);

			if (expiredPartitions.isEmpty()) {
				log.debug("No expired partitions past grace period ({} hours) to check for emptiness", gracePeriodHours);
				return 0;
			}

			int dropped = 0;
			for (String partitionName : expiredPartitions) {
				// Safety: always keep at least 1 partition
				if (partitionCount - dropped <= 1) {
					break;
				}

				// If the emptiness check fails it reports not empty, so the partition is kept.
				if (isPartitionEmpty(bridge, partitionName)) {
					if (dropPartitionWithTimeout(bridge, partitionName, dropTimeoutSeconds)) {
						dropped++;
					}
				}
			}

			if (dropped > 0) {
				log.info("Dropped {} empty expired partitions from outbox table", dropped);
			}
			return dropped;
		} catch (Exception e) {
			log.error("Failed to clean up empty expired partitions: {}", e.getMessage());
			return 0;
		}
	}

	/**
	 * Removes data older than the retention period.
	 * <p>
	 * The retention is rounded down to whole days (at least one day). Partitions whose
	 * upper bound is older than the cutoff are dropped; without partitioning, old rows
	 * are deleted instead. Nothing is done when a partitioned table has only one partition.
	 * </p>
	 * 
	 * @param bridge the outbox database bridge
	 * @param retentionHours the retention period in hours, at least 1
	 * @param dropTimeoutSeconds the statement timeout for each DROP
	 * @param partitionCount the current number of partitions
	 */
	public void deleteOldPartitionsIfNeeded(OutboxDatabaseBridge bridge, int retentionHours, int dropTimeoutSeconds,
											int partitionCount) {
		// Checked before the partition count, so a bad retention throws even with a single
		// partition.
		if (retentionHours < 1) {
			throw new IllegalArgumentException("retentionHours must be at least 1, got: " + retentionHours);
		}

		// Only partitioned tables keep their last partition. Without partitioning the count is 0
		// and the row-delete fallback below still runs.
		if (partitionDialect != null && partitionCount <= 1) {
			log.debug("Will not delete partition, only {} partition(s) exist", partitionCount);
			return;
		}

		try {
			// Integer division rounds down. 47 hours becomes 1 day, 71 hours becomes 2, and
			// anything under 48 hours becomes 1.
			int retentionDays = Math.max(1, retentionHours / 24);
			truncateOldPartitions(bridge, retentionDays, dropTimeoutSeconds);
			log.debug("Old partitions cleanup completed (retention: {} days)", retentionDays);
		} catch (Exception e) {
			log.error("Failed to delete old partitions: {}", e.getMessage());
		}
	}

	/**
	 * Returns the total number of partitions in the outbox table.
	 *
	 * @param bridge the outbox database bridge
	 * @return partition count, or 0 if partitioning is not supported
	 */
	public int getPartitionsCount(OutboxDatabaseBridge bridge) {
		if (partitionDialect == null) {
			return 0;
		}

		String sql = partitionDialect.getCountPartitionsSql();
		try {
			return bridge.executeSelect(rs -> {
				if (rs.next()) {
					// Only the first column of the first row is read. An empty result and an SQL
					// failure both give 0.
					return rs.getInt(1);
				}
				return 0;
			}, sql);
		} catch (SQLException e) {
			log.error("Failed to count partitions: {}", e.getMessage());
			return 0;
		}
	}

	/**
	 * Returns the time remaining until the current partition expires (upper bound reached).
	 *
	 * @param bridge the outbox database bridge
	 * @return duration until expiry, or zero if expired or unable to determine
	 */
	public Duration getTimeUntilCurrentPartitionExpiry(OutboxDatabaseBridge bridge) {
		try {
			Instant maxBound = getMaxPartitionBound(bridge);
			if (maxBound == null) {
				return Duration.ZERO;
			}

			Instant now = Instant.now();
			// An expired bound, a missing bound and an error all return ZERO, so callers cannot
			// tell them apart.
			if (maxBound.isBefore(now)) {
				return Duration.ZERO;
			}

			return Duration.between(now, maxBound);
		} catch (SQLException e) {
			log.error("Failed to get partition expiry time: {}", e.getMessage());
			return Duration.ZERO;
		}
	}

	/**
	 * Gets the maximum partition upper bound.
	 * Uses {@link PartitionSqlDialect#isMaxBoundRawExpression()} to determine
	 * whether to parse expressions in code or read a value computed by the database.
	 */
	private Instant getMaxPartitionBound(OutboxDatabaseBridge bridge) throws SQLException {
		if (partitionDialect == null) {
			return null;
		}

		String sql = partitionDialect.getMaxPartitionBoundSql();

		// The dialect decides the result shape: raw expressions parsed here, epoch seconds, or a
		// timestamp column named max_bound.
		return bridge.executeSelect(rs -> {
			// Raw expressions: fetch them and find max in code
			if (partitionDialect.isMaxBoundRawExpression()) {
				return findMaxBoundFromExpressions(rs);
			}

			// Otherwise read the max value computed by the database
			if (partitionDialect.isMaxBoundEpochSeconds()) {
				if (rs.next()) {
					long epochSeconds = rs.getLong("max_bound");
					// Zero or negative epoch seconds mean no bound, the same as having no
					// partitions.
					return epochSeconds > 0 ? Instant.ofEpochSecond(epochSeconds) : null;
				}
			} else {
				if (rs.next()) {
					// Read the timestamp in UTC regardless of the JVM time zone
					Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					Timestamp ts = rs.getTimestamp("max_bound", utcCalendar);
					return ts != null ? ts.toInstant() : null;
				}
			}
			return null;
		}, sql);
	}

	/**
	 * Finds the maximum upper bound from a set of partition expressions.
	 */
	private Instant findMaxBoundFromExpressions(ResultSet rs) throws SQLException {
		Instant maxBound = null;
		while (rs.next()) {
			String partitionExpr = rs.getString("partition_expr");
			Instant upperBound = partitionDialect.parseUpperBound(partitionExpr);
			// Expressions the dialect cannot parse are skipped. If none parse, the result is null
			// and is treated as no partitions.
			if (upperBound != null && (maxBound == null || upperBound.isAfter(maxBound))) {
				maxBound = upperBound;
			}
		}
		return maxBound;
	}

	/**
	 * Creates a new partition.
	 */
	private void createNewPartition(OutboxDatabaseBridge bridge, Instant fromInstant, int partitionSizeHours) throws SQLException {
		// Example: starting at 10:00 UTC with 6 hours gives an upper bound of 16:00 UTC.
		Instant toInstant = fromInstant.plus(Duration.ofHours(partitionSizeHours));

		// Use timestamp to ensure unique partition names
		String partitionName = tableName + "_" + System.currentTimeMillis();
		// Both bounds are written in UTC with six fractional digits, whatever the JVM time zone.
		String fromStr = TIMESTAMP_FORMATTER.format(fromInstant);
		String toStr = TIMESTAMP_FORMATTER.format(toInstant);

		log.debug("Creating new partition {} from {} to {}", partitionName, fromStr, toStr);

		String sql = partitionDialect.getCreatePartitionSql(partitionName, fromStr, toStr, toInstant.getEpochSecond());
		bridge.executeUpdate(sql);

		log.info("Created new partition '{}' from '{}' to '{}'", partitionName, fromStr, toStr);
	}

	/**
	 * Truncates old partitions based on retention policy.
	 * Falls back to simple delete if database doesn't support partitioning.
	 */
	private void truncateOldPartitions(OutboxDatabaseBridge bridge, int retentionDays, int dropTimeoutSeconds) {
		if (partitionDialect == null) {
			deleteOldEvents(bridge, retentionDays);
			return;
		}

		// Retention here is in whole days, already rounded down by the caller.
		Instant cutoff = Instant.now().minus(Duration.ofDays(retentionDays));
		truncateOldPartitionsForDb(bridge, cutoff, dropTimeoutSeconds);
	}

	/**
	 * Drops partitions whose upper bound is before the cutoff (dialect-agnostic).
	 */
	private void truncateOldPartitionsForDb(OutboxDatabaseBridge bridge, Instant cutoff, int dropTimeoutSeconds) {
		try {
			// These partitions are dropped whether or not they hold rows. The only count guard is
			// the partitionCount check in deleteOldPartitionsIfNeeded.
			List<String> partitionsToDelete = findOldPartitions(bridge, cutoff);

			if (partitionsToDelete.isEmpty()) {
				log.debug("No old partitions to truncate");
				return;
			}

			// Try to drop each partition individually - per-partition error isolation
			// allows drops to succeed if some are locked while others aren't
			int dropped = 0;
			for (String partitionName : partitionsToDelete) {
				if (dropPartitionWithTimeout(bridge, partitionName, dropTimeoutSeconds)) {
					dropped++;
				}
			}

			if (dropped > 0) {
				log.info("Dropped {} old partitions from outbox table (retention-based)", dropped);
			}
		} catch (SQLException e) {
			// SQLException from finding partitions - log but don't crash the publisher
			log.error("Failed to truncate old partitions, will retry on next cleanup cycle", e);
		}
	}

	/**
	 * Attempts to drop a partition with a statement timeout.
	 * If the DROP is blocked by an active transaction (e.g. producer inserting),
	 * it will timeout instead of hanging indefinitely. The partition will be
	 * retried on the next cycle.
	 *
	 * @return true if dropped successfully, false if timed out or failed
	 */
	private boolean dropPartitionWithTimeout(OutboxDatabaseBridge bridge, String partitionName, int timeoutSeconds) {
		String sql = partitionDialect.getDropPartitionSql(partitionName);
		try {
			// The timeout applies to this one DROP only, so one blocked partition does not stall
			// the others.
			bridge.executeUpdateWithTimeout(timeoutSeconds, sql);
			return true;
		} catch (SQLException e) {
			// Catch both statement timeout (DROP blocked by active insert) and other errors
			// (e.g. partition already dropped by concurrent cleanup) so the publisher is not affected.
			// The partition will be retried next cycle.
			log.warn("Failed to drop partition {} (may be locked by active transaction, will retry next cycle): {}",
				partitionName, e.getMessage());
			return false;
		}
	}

	/**
	 * Finds partitions older than the cutoff that should be deleted.
	 * Excludes catch-all partition if supported by the dialect.
	 */
	private List<String> findOldPartitions(OutboxDatabaseBridge bridge, Instant cutoff) throws SQLException {
		String sql = partitionDialect.getListPartitionsSql();

		// Null for dialects without a catch-all partition; equalsIgnoreCase(null) never matches
		String catchAllPartitionName = getCatchAllPartitionNameOrNull();

		return bridge.executeSelect(rs -> {
			List<String> oldPartitions = new ArrayList<>();

			while (rs.next()) {
				String partitionName = rs.getString("partition_name");
				String upperBoundStr = rs.getString("upper_bound");

				// Skip catch-all partition - a defensive check
				if (partitionName.equalsIgnoreCase(catchAllPartitionName)) {
					continue;
				}

				// A bound the dialect cannot parse comes back null, and that partition is kept.
				Instant upperBound = partitionDialect.parseUpperBound(upperBoundStr);
				if (upperBound != null && upperBound.isBefore(cutoff)) {
					oldPartitions.add(partitionName);
				}
			}

			return oldPartitions;

		}, sql);
	}

	/**
	 * Returns the catch-all partition name for the current dialect.
	 * Returns null for dialects that don't support catch-all partitions.
	 * For such cases, the method getCatchAllPartitionName will throw exception.
	 */
	private String getCatchAllPartitionNameOrNull() {
		try {
			return partitionDialect.getCatchAllPartitionName();
		} catch (UnsupportedOperationException e) {
			// Dialect doesn't support catch-all partitions, return null
			return null;
		}
	}

	/**
	 * Checks whether a partition contains no data.
	 *
	 * @param bridge the database bridge to execute queries
	 * @param partitionName the name of the partition to check
	 * @return true if the partition has no rows, false otherwise. this means,
	 * the safer option is to not delete the partition if there is an error.
	 */
	private boolean isPartitionEmpty(OutboxDatabaseBridge bridge, String partitionName) {
		String sql = partitionDialect.getIsPartitionEmptySql(partitionName);
		try {
			// The partition counts as empty only when the query returns no row at all.
			return bridge.executeSelect(rs -> !rs.next(), sql);
		} catch (SQLException e) {
			log.warn("Failed to check if partition {} is empty: {}", partitionName, e.getMessage());
			return false;
		}
	}

	/**
	 * Deletes old events based on retention policy (dialect-agnostic).
	 * <p>
	 * If the statement fails, the error is logged and the deletion
	 * is retried on the next cycle.
	 * </p>
	 */
	private void deleteOldEvents(OutboxDatabaseBridge bridge, int retentionDays) {
		try {
			// The cutoff is the only parameter bound to the dialect's delete SQL.
			Timestamp cutoff = Timestamp.from(Instant.now().minus(Duration.ofDays(retentionDays)));
			int deletedCount = bridge.executeUpdate(sqlDialect.getDeleteOldEventsSql(), cutoff);
			log.info("Deleted {} old events from outbox table (older than {} days)", deletedCount, retentionDays);
		} catch (SQLException e) {
			// Don't crash the publisher - will retry on next cleanup cycle
			log.error("Failed to delete old events from outbox table, will retry on next cleanup cycle", e);
		}
	}
}
