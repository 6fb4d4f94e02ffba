package org.jalrenor.eventing.jfbus.outbox.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.dto.EventRecord;

/**
 * Maps between EventRecord entities and various formats (SQL parameters, ResultSet).
 */
@Slf4j
public class EventRecordMapper {

	/**
	 * Converts an event record to SQL parameters for insertion.
	 *
	 * @param event     the event record to convert
	 * @param topicName the topic name
	 * @param namespace the namespace
	 * @param tenantMt  the multi-tenant tenant value
	 * @return array of SQL parameters: [eventData, namespace, topicName, tenant, tenantMt]
	 */
	public Object[] toSqlParameters(EventRecord event, String topicName, String namespace, String tenantMt) {
		// The order must match the placeholders of the dialect insert SQL. Topic, namespace and
		// tenantMt come from the caller and are the same for every event in a batch.
		return new Object[]{
			event.getEventData(),
			namespace,
			topicName,
			event.getTenant(),
			tenantMt
		};
	}

	/**
	 * Maps a ResultSet row to an EventRecord.
	 *
	 * @param rs the ResultSet to map
	 * @return the mapped EventRecord
	 * @throws SQLException if mapping fails
	 */
	public EventRecord mapResultSetToEventRecord(ResultSet rs) throws SQLException {
		EventRecord event = new EventRecord();
		event.setId(rs.getLong("id"));

		Timestamp createdAt = rs.getTimestamp("created_at");
		// A null created_at leaves createdAt unset. deleteEvents needs it, because it binds
		// created_at for every row it deletes.
		if (createdAt != null) {
			event.setCreatedAt(createdAt.toInstant());
		}

		event.setEventData(rs.getBytes("event_data"));
		event.setNamespace(rs.getString("namespace"));
		event.setTopicName(rs.getString("topic_name"));
		event.setTenant(rs.getString("tenant"));
		event.setTenantForMT(rs.getString("tenant_mt"));
		return event;
	}
}
