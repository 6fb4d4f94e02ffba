/*
 * Checks outbox rules that need no live database. These cover mapping a product name to a database
 * type, reading partition upper bounds per dialect, building table names, parsing durations, and
 * converting outgoing events to stored records and back. The last test checks that the schema
 * script for each type becomes exactly one CREATE TABLE statement. RecordingBridge makes every
 * table look missing and captures the SQL the schema initializer issues.
 */
package org.jalrenor.eventing.jfbus.outbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.luben.zstd.Zstd;

import java.net.URI;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.ResultSetExtractor;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSchemaInitializer;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlConstants;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.PartitionSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.MySqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.OracleSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.PostgresSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dto.EventRecord;
import org.jalrenor.eventing.jfbus.outbox.mapper.MessageToEventRecordConverter;
import org.jalrenor.eventing.jfbus.outbox.util.DurationParser;
import org.jalrenor.eventing.produce.DefaultOutgoingEvent;
import org.jalrenor.jfbus.client.model.EventToSend;
import org.junit.jupiter.api.Test;

class OutboxRulesTest {

    record Order(String id) {
    }

    /** Sees no table and records every statement. */
    private static class RecordingBridge implements OutboxDatabaseBridge {
        final DatabaseType type;
        final List<String> statements = new ArrayList<>();

        RecordingBridge(DatabaseType type) {
            this.type = type;
        }

        @Override
        public <T> T executeSelect(ResultSetExtractor<T> extractor, String sql, Object... params) throws SQLException {
            throw new SQLException("no such table");
        }

        @Override
        public int executeUpdate(String sql, Object... params) {
            statements.add(sql);
            return 0;
        }

        @Override
        public int executeUpdateWithTimeout(int timeoutSeconds, String sql, Object... params) {
            return executeUpdate(sql, params);
        }

        @Override
        public void executeBatch(String sql, List<Object[]> batchParams) {
        }

        @Override
        public DatabaseType getDatabaseType() {
            return type;
        }
    }

    @Test
    void databaseTypeFollowsTheProductName() {
        assertEquals(DatabaseType.POSTGRESQL, DatabaseType.fromProductName("PostgreSQL"));
        assertEquals(DatabaseType.MARIADB, DatabaseType.fromProductName("MariaDB"));
        assertEquals(DatabaseType.MYSQL, DatabaseType.fromProductName("MySQL"));
        assertEquals(DatabaseType.ORACLE, DatabaseType.fromProductName("Oracle"));
        assertEquals(DatabaseType.MSSQL, DatabaseType.fromProductName("Microsoft SQL Server"));
        assertEquals(DatabaseType.DERBY, DatabaseType.fromProductName("Apache Derby"));
        // Names that match no known type, such as H2 or a blank, fall back to GENERIC.
        assertEquals(DatabaseType.GENERIC, DatabaseType.fromProductName("H2"));
        assertEquals(DatabaseType.GENERIC, DatabaseType.fromProductName(" "));
    }

    @Test
    void dialectsReadTheirPartitionBoundsAndLeaveOutTheCatchAll() {
        // The expected bound is 2026-01-01 06:00 UTC. PostgreSQL reads the TO value of the
        // partition expression, MySQL reads epoch seconds and Oracle reads a TIMESTAMP literal.
        // DEFAULT and MAXVALUE are catch-alls and give null.
        Instant six = LocalDateTime.of(2026, 1, 1, 6, 0).toInstant(ZoneOffset.UTC);
        assertEquals(six, new PostgresSqlDialect("t").parseUpperBound(
                "FOR VALUES FROM ('2026-01-01 00:00:00') TO ('2026-01-01 06:00:00')"));
        assertNull(new PostgresSqlDialect("t").parseUpperBound("DEFAULT"));
        assertEquals(six, new MySqlDialect("t").parseUpperBound(Long.toString(six.getEpochSecond())));
        assertNull(new MySqlDialect("t").parseUpperBound("MAXVALUE"));
        assertEquals(six, new OracleSqlDialect("t").parseUpperBound("TIMESTAMP' 2026-01-01 06:00:00'"));
        assertNull(new OracleSqlDialect("t").parseUpperBound("MAXVALUE"));
    }

    @Test
    void tableNamesComeFromTheApplicationName() {
        // The name is lower-cased, '-' and '.' become '_', and _outbox_events is appended. A blank
        // name gives the default.
        assertEquals("my_app_v2_outbox_events", OutboxSqlConstants.buildTableName("My-App.v2"));
        assertEquals(OutboxSqlConstants.DEFAULT_TABLE_NAME, OutboxSqlConstants.buildTableName(" "));
    }

    @Test
    void durationsReadIsoAndShortForms() {
        Duration fallback = Duration.ofSeconds(9);
        // ISO-8601 text, a number with an m, H or d unit in either case, and a bare number read as
        // milliseconds are accepted. An unknown unit or null returns the fallback.
        assertEquals(Duration.ofSeconds(2), DurationParser.parse("PT2S", fallback));
        assertEquals(Duration.ofMinutes(3), DurationParser.parse("3m", fallback));
        assertEquals(Duration.ofHours(1), DurationParser.parse("1H", fallback));
        assertEquals(Duration.ofDays(2), DurationParser.parse("2d", fallback));
        assertEquals(Duration.ofMillis(5), DurationParser.parse("5", fallback));
        assertEquals(fallback, DurationParser.parse("10x", fallback));
        assertEquals(fallback, DurationParser.parse(null, fallback));
    }

    @Test
    void storedEventsReadBackAsTheyWouldBeSent() {
        byte[] large = new byte[2000];
        Arrays.fill(large, (byte) 3);
        LocalDateTime time = LocalDateTime.of(2026, 3, 4, 5, 6, 7);
        DefaultOutgoingEvent<Message<byte[]>, String> facade = new DefaultOutgoingEvent<Message<byte[]>, String>()
                .setValue(Message.<byte[]>builder().payload(large).key(12).tenantId("t").payloadVersion(3).timestamp(time)
                        .headers(Map.of("ce-source", "urn:shop", "ce-id", "42", "h", "v")).build());

        // With 100 as the second argument, the 2000-byte payload is stored zstd-compressed, so it
        // must be decompressed below to compare.
        EventRecord record = MessageToEventRecordConverter.fromOutgoingEvent(facade, 100);
        EventToSend sent = MessageToEventRecordConverter.deserializeEventData(record.getEventData());

        assertEquals("t", record.getTenant());
        assertArrayEquals(large, Zstd.decompress((byte[]) sent.getPayload(), large.length));
        // The Integer key 12 is stored as the text "12".
        assertEquals("12", sent.getKey());
        assertEquals(URI.create("urn:shop"), sent.getSource());
        assertEquals("42", sent.getSourceId());
        // ce-source and ce-id leave the properties to become source and sourceId. The payload
        // version becomes "version", and the codec marker is added.
        assertEquals(Map.of("h", "v", "version", "3", "jfbus-payload-codec", "zstd"), sent.getProperties());
        // The message's local timestamp is read as UTC.
        assertEquals(time.atOffset(ZoneOffset.UTC), sent.getEventTime());

        EventToSend pojo = MessageToEventRecordConverter.deserializeEventData(MessageToEventRecordConverter
                .fromOutgoingEvent(new DefaultOutgoingEvent<Order, String>().setValue(new Order("o")).addProperties(Map.of())).getEventData());
        // A plain record is stored as its JSON bytes, and an empty properties map comes back as
        // null.
        assertArrayEquals("{\"id\":\"o\"}".getBytes(), (byte[]) pojo.getPayload());
        assertNull(pojo.getProperties());

        EventToSend text = MessageToEventRecordConverter.deserializeEventData(MessageToEventRecordConverter.fromOutgoingEvent(
                new DefaultOutgoingEvent<Message<String>, String>().setValue(Message.<String>builder().payload("word").build())).getEventData());
        // A String payload stays text.
        assertEquals("word", text.getPayload());
    }

    @Test
    void schemaScriptsSplitIntoStatementsForTheirDialect() throws SQLException {
        String table = "shop_outbox_events";
        // PostgreSQL isn't in the list; the remaining types each get a new bridge.
        for (DatabaseType type : List.of(DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.ORACLE,
                DatabaseType.MSSQL, DatabaseType.DERBY, DatabaseType.GENERIC)) {
            RecordingBridge bridge = new RecordingBridge(type);
            new OutboxSchemaInitializer(bridge, table).initialize();

            assertEquals(1, bridge.statements.size(), type.name());
            String statement = bridge.statements.get(0);
            assertTrue(statement.startsWith("CREATE TABLE") && statement.contains(table), statement);
            // Script terminators and template leftovers must be stripped before the statement
            // reaches JDBC.
            assertFalse(statement.endsWith(";") || statement.endsWith("/") || statement.toLowerCase().contains("jfbus"), statement);
            if (OutboxSqlDialect.forDatabaseType(type, table) instanceof PartitionSqlDialect dialect) {
                // Dialects that partition must declare their catch-all partition inside the CREATE
                // TABLE.
                assertTrue(statement.contains("PARTITION " + dialect.getCatchAllPartitionName() + " VALUES LESS THAN"), statement);
            }
        }
    }
}
