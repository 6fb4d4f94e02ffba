package org.jalrenor.eventing.jfbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.jfbus.client.MessageTooLargeException;
import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.bridge.SingleTenantAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxDataAccessor;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlConstants;
import org.jalrenor.eventing.jfbus.outbox.dao.PartitionSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.jalrenor.eventing.jfbus.producer.DefaultProducerRegistry;
import org.jalrenor.eventing.produce.DefaultOutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.jfbus.broker.JfbusBrokerStandIn;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The outbox on real databases: writing through sendViaOutbox, flushing to the broker stand-in and
 * managing partitions.
 */
class OutboxDatabaseJobsTest {

    /**
     * Gives each in-memory database URL a new number every time the argument source runs, so no
     * case sees another case's tables.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    /**
     * Captured once at class load, so restoreTimeZone can return to it after a test changes the
     * default.
     */
    private static final TimeZone JVM_ZONE = TimeZone.getDefault();
    private static JfbusBrokerStandIn broker;
    private JfbusAdminClient admin;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = JfbusBrokerStandIn.start(0);
    }

    @BeforeEach
    void newAdminClient() {
        // Each test has its own connections, so none is left over from a broker that was restarted.
        admin = new JfbusAdminClient(TestClients.brokerClient(broker));
    }

    @AfterAll
    static void stopBroker() {
        broker.close();
    }

    @AfterEach
    void restoreTimeZone() {
        // Runs even when a test fails, so a changed zone can't leak into later tests.
        TimeZone.setDefault(JVM_ZONE);
    }

    /**
     * Arguments are a display name, a JDBC URL, a forced database type or null to detect it from
     * the product name, and the JVM zone for the run. Derby's create=true makes the in-memory
     * database on first connect. H2's DB_CLOSE_DELAY=-1 keeps it alive after its last connection
     * closes, which matters because the bridge closes its connection after every call.
     */
    static Stream<Arguments> databases() {
        return Stream.of(
                Arguments.of("postgresql", JdbcTestBridge.PG_URL, null, "UTC"),
                Arguments.of("mariadb", JdbcTestBridge.MARIADB_URL, null, "UTC"),
                Arguments.of("mysql", JdbcTestBridge.MARIADB_URL, DatabaseType.MYSQL, "UTC"),
                Arguments.of("derby", "jdbc:derby:memory:outbox" + SEQUENCE.incrementAndGet() + ";create=true", null, "UTC"),
                Arguments.of("h2", "jdbc:h2:mem:outbox" + SEQUENCE.incrementAndGet() + ";DB_CLOSE_DELAY=-1", null, "UTC"),
                Arguments.of("postgresql-tokyo", JdbcTestBridge.PG_URL, null, "Asia/Tokyo"));
    }

    static Stream<Arguments> partitionedDatabases() {
        // Keeps only the first three entries, postgresql, mariadb and mysql, which are the cases
        // the partition test runs on.
        return databases().limit(3);
    }

    /** A fresh table for this test, named from an application name. */
    private static OutboxOperator operator(String name, String url, DatabaseType type) throws SQLException {
        // A null type means the bridge reads it from the connection's product name.
        JdbcTestBridge bridge = type == null ? new JdbcTestBridge(url) : new JdbcTestBridge(url, type);
        // Each case name gets its own table, derived from "app-" plus the name.
        String tableName = OutboxSqlConstants.buildTableName("app-" + name);
        // Drops a table left over from an earlier run on the server databases. Derby and H2 are
        // skipped because a new in-memory URL starts empty. On PostgreSQL, CASCADE also removes
        // objects that depend on the table, such as its partitions.
        if (bridge.getDatabaseType() != DatabaseType.DERBY && bridge.getDatabaseType() != DatabaseType.GENERIC) {
            bridge.executeUpdate("DROP TABLE IF EXISTS " + tableName + (bridge.getDatabaseType() == DatabaseType.POSTGRESQL ? " CASCADE" : ""));
        }
        // Two retries with a 10 ms backoff keep the flush tests that fail on purpose short.
        OutboxOperatorConfig config = OutboxOperatorConfig.builder().tableName(tableName)
                .maxRetries(2).retryBackoff(Duration.ofMillis(10)).build();
        EventsApi eventsApi = TestClients.tenantAwareApi(broker);
        // Gives the operator the tenant-aware events API, a producer registry for application
        // "app", and a provider that always returns this one bridge.
        OutboxOperator operator = new OutboxOperator(eventsApi, config,
                new DefaultProducerRegistry(eventsApi, "app"), new SingleTenantAppBridgeProvider(bridge));
        // Creates the table before any write; every operator call in these tests passes null here.
        operator.initializeSchema(null);
        return operator;
    }

    private static <T> List<OutgoingEvent<T, String>> events(List<T> values) {
        List<OutgoingEvent<T, String>> events = new ArrayList<>();
        for (T value : values) {
            // Every event gets the key "k".
            events.add(new DefaultOutgoingEvent<T, String>().setValue(value).setKey("k"));
        }
        return events;
    }

    private static int rows(OutboxOperator operator) {
        // Fetches up to 1000 pending rows and counts them; the tests write far fewer, so the count
        // is exact.
        return operator.getDataAccessor(null).fetchEvents(operator.getBridgeProvider().getBridge(null).getDatabaseBridge(), 1000).size();
    }

    private static List<IncomingEvent<byte[], String>> consume(String topic) {
        EventConsumerOptions options = new EventConsumerOptions();
        // Subscribes under the name topic + "-sub", reads values as byte[] and keys as String, and
        // polls for up to 2 seconds or 100 events.
        return new JfbusEventingClient(TestClients.brokerClient(broker))
                .createConsumer("db", Set.of(topic), false, topic + "-sub", byte[].class, String.class, options)
                .poll(Duration.ofSeconds(2), 100);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("databases")
    void storesEventsAndFlushesThemToTheBroker(String name, String url, DatabaseType type, String zone) throws Exception {
        // The JDBC session takes the JVM's zone; the outbox must write whatever it is.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        OutboxOperator operator = operator(name, url, type);
        operator.setMinCompressSize(100);
        JfbusBrokerRestClient client = TestClients.brokerClient(broker);
        client.setOutbox(operator);
        admin.createTopic("db", name + "-plain", 1);
        admin.createTopic("db", name + "-facade", 1);
        byte[] large = new byte[3000];
        Arrays.fill(large, (byte) 7);

        client.sendViaOutbox("db", name + "-plain", events(List.of(large, new byte[]{1})), null);
        // A facade Message carries headers and tenant t9, and the tenant is also passed to the
        // send.
        client.sendViaOutbox("db", name + "-facade", events(List.of(Message.<byte[]>builder().payload(new byte[]{2})
                .headers(Map.of("h", "v")).tenantId("t9").build())), "t9");
        // This topic is never created. The row is still stored, so there are 4 rows, but the flush
        // counts only the 3 sent events and still leaves 0 rows, so the row for the missing topic
        // is removed without being counted.
        client.sendViaOutbox("db", name + "-missing", events(List.of(new byte[]{3})), null);
        assertEquals(4, rows(operator));

        assertEquals(3, operator.flushPendingEvents(null, null));
        assertEquals(0, rows(operator));

        List<IncomingEvent<byte[], String>> plain = consume(name + "-plain");
        assertEquals(2, plain.size());
        // Events come back in the order they were written to the topic.
        assertArrayEquals(large, plain.get(0).getValue());
        assertEquals("zstd", plain.get(0).getProperties().get("jfbus-payload-codec"));
        assertArrayEquals(new byte[]{1}, plain.get(1).getValue());
        IncomingEvent<byte[], String> facade = consume(name + "-facade").get(0);
        assertArrayEquals(new byte[]{2}, facade.getValue());
        // Message headers arrive as event properties.
        assertEquals(Map.of("h", "v"), facade.getProperties());
        // The tenant is sent as a request header on the send call to the facade topic.
        assertEquals("t9", broker.requests().stream().filter(r -> r.uri().contains("/events/send/db/" + name + "-facade"))
                .findFirst().orElseThrow().headers().get("X-JFrog-Tenant-Id"));
    }

    @Test
    void keepsRowsWhileTheBrokerIsDownAndSendsThemLater() throws Exception {
        OutboxOperator operator = operator("down", JdbcTestBridge.PG_URL, null);
        JfbusBrokerRestClient client = TestClients.brokerClient(broker);
        client.setOutbox(operator);
        admin.createTopic("db", "down", 1);
        client.sendViaOutbox("db", "down", events(List.of(new byte[]{4})), null);

        // While the broker is stopped, the flush sends nothing and the row stays. The finally
        // restarts the broker even if an assertion fails, because later tests share it.
        broker.stop();
        try {
            assertEquals(0, operator.flushPendingEvents(null, null));
            assertEquals(1, rows(operator));
        } finally {
            broker.start();
        }
        // After the restart, the same stored row goes out.
        assertEquals(1, operator.flushPendingEvents(null, null));
        assertEquals(1, consume("down").size());
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("partitionedDatabases")
    void createsFuturePartitionsAndDropsExpiredOnes(String name, String url, DatabaseType type) throws Exception {
        OutboxOperator operator = operator(name + "-parts", url, type);
        JdbcTestBridge bridge = (JdbcTestBridge) operator.getBridgeProvider().getBridge(null).getDatabaseBridge();
        String table = operator.getConfig().getTableName();
        String insert = "INSERT INTO " + table + " (created_at, event_data, namespace, topic_name) VALUES (?, ?, ?, ?)";
        // PostgreSQL: attaches two old one-day partitions and puts a row into _old_full, so
        // _old_empty stays empty.
        if (bridge.getDatabaseType() == DatabaseType.POSTGRESQL) {
            bridge.executeUpdate("CREATE TABLE " + table + "_old_empty PARTITION OF " + table + " FOR VALUES FROM ('2020-01-01') TO ('2020-01-02')");
            bridge.executeUpdate("CREATE TABLE " + table + "_old_full PARTITION OF " + table + " FOR VALUES FROM ('2020-02-01') TO ('2020-02-02')");
            bridge.executeUpdate(insert, Timestamp.valueOf("2020-02-01 12:00:00"), new byte[]{1}, "db", "old");
        } else {
            // MariaDB and MySQL: splits the partition named by the upper-cased table name plus
            // _INITIAL into two ranges bounded by epoch seconds, the form
            // MySqlDialect.parseUpperBound reads back. The inserted row lands in _old_full.
            bridge.executeUpdate("ALTER TABLE " + table + " REORGANIZE PARTITION " + table.toUpperCase() + "_INITIAL INTO ("
                    + "PARTITION " + table + "_old_empty VALUES LESS THAN (900000000), "
                    + "PARTITION " + table + "_old_full VALUES LESS THAN (946684800))");
            bridge.executeUpdate(insert, Timestamp.valueOf("1999-06-01 12:00:00"), new byte[]{1}, "db", "old");
        }

        // Both old partitions must go, whether or not they hold rows, and future ones must be
        // created.
        operator.managePartitions(null);

        PartitionSqlDialect dialect = (PartitionSqlDialect) org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlDialect
                .forDatabaseType(bridge.getDatabaseType(), table);
        // Names are lower-cased so that they match the lower-case table names however the database
        // reports them. Upper bounds are parsed to Instant, and the catch-all partition gives
        // null.
        Map<String, Instant> partitions = bridge.executeSelect(rs -> {
            Map<String, Instant> bounds = new java.util.HashMap<>();
            while (rs.next()) {
                bounds.put(rs.getString("partition_name").toLowerCase(), dialect.parseUpperBound(rs.getString("upper_bound")));
            }
            return bounds;
        }, dialect.getListPartitionsSql());
        assertFalse(partitions.containsKey(table + "_old_empty"));
        assertFalse(partitions.containsKey(table + "_old_full"));
        // Null bounds are the catch-all and are left out. The furthest bound must lie beyond
        // futurePartitionsCount × partitionSizeHours hours from now: with, say, 4 partitions of 6
        // hours, that is past 24 hours ahead.
        Instant furthest = partitions.values().stream().filter(java.util.Objects::nonNull).max(Instant::compareTo).orElseThrow();
        int hours = operator.getConfig().getFuturePartitionsCount() * operator.getConfig().getPartitionSizeHours();
        assertTrue(furthest.isAfter(Instant.now().plus(Duration.ofHours(hours))), partitions.toString());
        // Each bounded partition that remains ends in the future, so nothing expired is left.
        assertTrue(partitions.values().stream().filter(java.util.Objects::nonNull).allMatch(b -> b.isAfter(Instant.now())), partitions.toString());

        // A write after management still finds a partition that accepts it.
        operator.write(null, "after", "db", events(List.of(new byte[]{5})));
        assertEquals(1, rows(operator));
    }

    @Test
    void managesPartitionsOfATableNamedInMixedCase() throws Exception {
        JdbcTestBridge bridge = new JdbcTestBridge(JdbcTestBridge.PG_URL);
        // PostgreSQL folds unquoted identifiers to lower case, so the lower-case name drops the
        // table that the mixed-case config name creates.
        bridge.executeUpdate("DROP TABLE IF EXISTS mixed_outbox_events CASCADE");
        OutboxOperator operator = new OutboxOperator(TestClients.tenantAwareApi(broker),
                OutboxOperatorConfig.builder().tableName("Mixed_Outbox_Events").build(), null, new SingleTenantAppBridgeProvider(bridge));
        operator.initializeSchema(null);

        operator.managePartitions(null);

        // More than one partition means management created partitions beyond the one the schema
        // starts with.
        assertTrue(operator.getDataAccessor(null).getPartitionsCount(bridge) > 1);
    }

    @Test
    void deletesRowsPastRetentionWhereTheDatabaseHasNoPartitions() throws Exception {
        // H2 maps to GENERIC, so the table has no partitions and old rows must be deleted row by
        // row.
        OutboxOperator operator = operator("h2-retention", "jdbc:h2:mem:retention;DB_CLOSE_DELAY=-1", null);
        JdbcTestBridge bridge = (JdbcTestBridge) operator.getBridgeProvider().getBridge(null).getDatabaseBridge();
        bridge.executeUpdate("INSERT INTO " + operator.getConfig().getTableName() + " (created_at, event_data, namespace, topic_name) VALUES (?, ?, ?, ?)",
                Timestamp.valueOf("2020-02-01 12:00:00"), new byte[]{1}, "db", "old");
        operator.write(null, "new", "db", events(List.of(new byte[]{2})));
        OutboxDataAccessor accessor = operator.getDataAccessor(null);

        // The old row dated 2020 is removed and the newly written one is kept, leaving one row.
        accessor.deleteOldPartitionsIfNeeded(bridge, 72, 5, accessor.getPartitionsCount(bridge));

        assertEquals(1, rows(operator));
    }

    @Test
    void dropsRowsTheBrokerRefusesAsTooLargeAndRefusesOversizedWrites() throws Exception {
        OutboxOperator operator = operator("h2-large", "jdbc:h2:mem:large;DB_CLOSE_DELAY=-1", null);
        JfbusBrokerRestClient client = TestClients.brokerClient(broker);
        client.setOutbox(operator);
        client.setMaxMessageBytes(1000);
        admin.createTopic("db", "large", 1);

        assertThrows(MessageTooLargeException.class, () -> client.sendViaOutbox("db", "large", events(List.of(new byte[1001])), null));
        assertEquals(0, rows(operator));

        // 900 bytes passes the client limit but not the broker's 500-byte request limit set next.
        client.sendViaOutbox("db", "large", events(List.of(new byte[900])), null);
        broker.setMaxRequestBytes(500);
        try {
            assertEquals(0, operator.flushPendingEvents(null, null));
        } finally {
            broker.setMaxRequestBytes(Long.MAX_VALUE);
        }
        assertEquals(0, rows(operator));
    }
}
