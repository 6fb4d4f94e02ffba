package org.jalrenor.eventing.jfbus.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.jalrenor.eventing.consume.EventConsumerBase;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.jfbus.JdbcTestBridge;
import org.jalrenor.eventing.jfbus.JfbusAdminClient;
import org.jalrenor.eventing.jfbus.JfbusEventingClient;
import org.jalrenor.eventing.jfbus.TestClients;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.jfbus.outbox.annotation.EnableJfbusOutbox;
import org.jalrenor.eventing.jfbus.outbox.annotation.EnableJfbusOutboxHa;
import org.jalrenor.eventing.jfbus.outbox.annotation.EnableJfbusOutboxQuartz;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.SingleTenantAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.ha.OutboxQuartzHaValidator;
import org.jalrenor.eventing.jfbus.outbox.ha.OutboxQuartzValidationConfiguration;
import org.jalrenor.eventing.jfbus.outbox.lock.LockHandle;
import org.jalrenor.eventing.jfbus.outbox.lock.OutboxDistributedLock;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.jalrenor.eventing.jfbus.producer.DefaultProducerRegistry;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.eventing.produce.DefaultOutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.jfbus.broker.JfbusBrokerStandIn;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * The outbox as an application wires it with each annotation, in real Spring contexts.
 */
class SpringOutboxJobsTest {

    /**
     * Shared by every test; each test works in its own namespace (spring, quartz, ha), so their
     * topics don't overlap.
     */
    private static JfbusBrokerStandIn broker;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = JfbusBrokerStandIn.start(0);
    }

    @AfterAll
    static void stopBroker() {
        broker.close();
    }

    /** The application's lock: one JVM-wide lock per name, recording the names asked for. */
    static class TestLock implements OutboxDistributedLock {
        /**
         * Every requested name in call order, including requests that did not get the lock, since
         * the name is added before trying.
         */
        final List<String> names = new ArrayList<>();
        /**
         * One lock behind all names, so holding any name blocks every other name as well.
         */
        final ReentrantLock lock = new ReentrantLock();

        @Override
        public synchronized LockHandle lock(String lockName) {
            names.add(lockName);
            if (!lock.tryLock()) {
                return LockHandle.notAcquired();
            }
            return new LockHandle() {
                @Override
                public boolean isAcquired() {
                    return true;
                }

                @Override
                public void close() {
                    // Each acquired handle releases one hold, so every handle must be closed
                    // before the lock is free.
                    lock.unlock();
                }
            };
        }
    }

    /**
     * Supplies only the database bridge; the provider, events API, registry and table name
     * asserted in the Spring test are the annotation's defaults.
     */
    @Configuration
    @EnableJfbusOutbox
    static class SpringApp {
        @Bean
        OutboxAppBridge outboxAppBridge() throws SQLException {
            return new JdbcTestBridge(JdbcTestBridge.PG_URL);
        }
    }

    @Configuration
    @EnableJfbusOutboxQuartz
    static class QuartzApp {
        @Bean
        OutboxAppBridge outboxAppBridge() throws SQLException {
            return new JdbcTestBridge(JdbcTestBridge.PG_URL);
        }

        /**
         * Gathers every JobDetail and Trigger bean in the context, including the outbox's jobs,
         * and schedules them; SpringBeanJobFactory has Spring create the job instances so the
         * outbox job classes get their dependencies.
         */
        @Bean
        SchedulerFactoryBean schedulerFactory(List<JobDetail> jobDetails, List<Trigger> triggers) {
            SchedulerFactoryBean factory = new SchedulerFactoryBean();
            factory.setSchedulerName("outbox-quartz-test");
            factory.setJobFactory(new SpringBeanJobFactory());
            factory.setJobDetails(jobDetails.toArray(JobDetail[]::new));
            factory.setTriggers(triggers.toArray(Trigger[]::new));
            return factory;
        }
    }

    /** The application's beans, declared ahead of the outbox configuration so that they replace its defaults. */
    @Configuration
    static class HaAppBeans {
        @Bean
        OutboxAppBridge outboxAppBridge() throws SQLException {
            return new JdbcTestBridge(JdbcTestBridge.PG_URL);
        }

        /**
         * A null tenant and tenant-pg both use the PostgreSQL bridge, tenant-maria uses a MariaDB
         * one, and any other id gets null.
         */
        @Bean
        OutboxAppBridgeProvider tenants(OutboxAppBridge outboxAppBridge) throws SQLException {
            Map<String, OutboxAppBridge> bridges = Map.of("tenant-pg", outboxAppBridge,
                    "tenant-maria", new JdbcTestBridge(JdbcTestBridge.MARIADB_URL));
            return new OutboxAppBridgeProvider() {
                @Override
                public OutboxAppBridge getBridge(String tenantId) {
                    return tenantId == null ? outboxAppBridge : bridges.get(tenantId);
                }

                @Override
                public List<String> getAllTenants() {
                    return List.of("tenant-pg", "tenant-maria");
                }
            };
        }

        /**
         * Replaces the outbox's lock so the test can read which lock names the jobs asked for.
         */
        @Bean
        TestLock outboxLock() {
            return new TestLock();
        }
    }

    /**
     * The HA annotation alone; it is registered after HaAppBeans in the HA test.
     */
    @Configuration
    @EnableJfbusOutboxHa
    static class HaApp {
    }

    private static AnnotationConfigApplicationContext context(Map<String, Object> properties, Class<?>... classes) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        Map<String, Object> all = new HashMap<>(Map.of(
                "jfrog.eventing.outbox.enabled", "true",
                "jfrog.eventing.jfbus.server-url", broker.url(),
                "jfrog.eventing.outbox.processor.interval-seconds", "1",
                "jfrog.eventing.outbox.processor.initial-delay-seconds", "0",
                "jfrog.eventing.outbox.partition.lifecycle.initial-delay-seconds", "0"));
        all.putAll(properties);
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", all));
        context.register(classes);
        return context;
    }

    /**
     * Drops a test table so the outbox creates it anew; CASCADE is appended only for URLs
     * containing postgresql, so objects depending on the table there are dropped as well.
     */
    private static void dropTable(String url, String table) throws SQLException {
        JdbcTestBridge bridge = new JdbcTestBridge(url);
        bridge.executeUpdate("DROP TABLE IF EXISTS " + table + (url.contains("postgresql") ? " CASCADE" : ""));
    }

    /**
     * One outgoing event whose value is a single byte, different in each test.
     */
    private static List<OutgoingEvent<byte[], String>> event(byte value) {
        return List.of(new DefaultOutgoingEvent<byte[], String>().setValue(new byte[]{value}));
    }

    /** Polls until the given number of events has arrived or the time is up. */
    private static List<IncomingEvent<byte[], String>> receive(String namespace, String topic, int count, Duration within) {
        // The subscription is named topic + "-sub", so repeated calls for one topic share it.
        EventConsumerBase<byte[], String> consumer = new JfbusEventingClient(TestClients.brokerClient(broker))
                .createConsumer(namespace, Set.of(topic), false, topic + "-sub", byte[].class, String.class, new EventConsumerOptions());
        List<IncomingEvent<byte[], String>> received = new ArrayList<>();
        long deadline = System.nanoTime() + within.toNanos();
        // Each poll waits up to 500 ms for up to 100 events, so the list can end with more than
        // count; callers compare the exact size, so an extra delivery fails them just as a
        // shortfall at the deadline does.
        while (received.size() < count && System.nanoTime() < deadline) {
            received.addAll(consumer.poll(Duration.ofMillis(500), 100));
        }
        return received;
    }

    /**
     * Polls every 100 ms for up to 15 seconds, then checks once more so a condition still false at
     * the deadline fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads the partition count of the tenant's outbox table through the operator; a null tenant
     * is the single-tenant case used by the Spring and Quartz tests.
     */
    private static int partitions(OutboxOperator operator, String tenant) {
        return operator.getDataAccessor(tenant).getPartitionsCount(operator.getBridgeProvider().getBridge(tenant).getDatabaseBridge());
    }

    @Test
    void springSchedulerFlushesTheOutboxAndManagesPartitions() throws Exception {
        // The name matches the table name asserted below, spring_app_outbox_events for application
        // name spring-app.
        dropTable(JdbcTestBridge.PG_URL, "spring_app_outbox_events");
        new JfbusAdminClient(TestClients.brokerClient(broker)).createTopic("spring", "orders", 1);
        try (AnnotationConfigApplicationContext context = context(
                Map.of("jfrog.eventing.outbox.application-name", "spring-app"), SpringApp.class)) {
            context.refresh();
            OutboxOperator operator = context.getBean(OutboxOperator.class);
            // With only a bridge supplied, the defaults are a single-tenant provider, a
            // tenant-aware events API and the default producer registry.
            assertInstanceOf(SingleTenantAppBridgeProvider.class, context.getBean(OutboxAppBridgeProvider.class));
            assertInstanceOf(TenantAwareEventsApi.class, context.getBean(EventsApi.class));
            assertInstanceOf(DefaultProducerRegistry.class, context.getBean(ProducerRegistry.class));
            assertEquals("spring_app_outbox_events", context.getBean(OutboxOperatorConfig.class).getTableName());

            JfbusBrokerRestClient client = TestClients.brokerClient(broker);
            // The event has to go through the operator set here and reach the broker within 10
            // seconds for receive to count it.
            client.setOutbox(operator);
            client.sendViaOutbox("spring", "orders", event((byte) 1), null);

            assertEquals(1, receive("spring", "orders", 1, Duration.ofSeconds(10)).size());
            // One more than the configured future partition count, e.g. 3 future partitions means
            // waiting for at least 4.
            int expected = operator.getConfig().getFuturePartitionsCount() + 1;
            await(() -> partitions(operator, null) >= expected);
        }
    }

    @Test
    void quartzJobsFlushTheOutboxAndManagePartitions() throws Exception {
        dropTable(JdbcTestBridge.PG_URL, "quartz_app_outbox_events");
        new JfbusAdminClient(TestClients.brokerClient(broker)).createTopic("quartz", "orders", 1);
        // Same flow as the Spring test; the scheduler type property moves the jobs onto Quartz
        // through QuartzApp's scheduler factory.
        try (AnnotationConfigApplicationContext context = context(Map.of(
                "jfrog.eventing.outbox.scheduler.type", "quartz",
                "jfrog.eventing.outbox.application-name", "quartz-app"), QuartzApp.class)) {
            context.refresh();
            OutboxOperator operator = context.getBean(OutboxOperator.class);
            JfbusBrokerRestClient client = TestClients.brokerClient(broker);
            client.setOutbox(operator);
            client.sendViaOutbox("quartz", "orders", event((byte) 2), null);

            assertEquals(1, receive("quartz", "orders", 1, Duration.ofSeconds(10)).size());
            int expected = operator.getConfig().getFuturePartitionsCount() + 1;
            await(() -> partitions(operator, null) >= expected);
        }
    }

    @Test
    void quartzHaValidationFollowsTheValidationMode() {
        // Each map builds on an earlier one: haEnabled adds HA to Quartz, haDisabledCheck turns
        // the clustering check off, strict asks for the check without HA, and clustered adds a
        // clustered JDBC job store to strict.
        Map<String, Object> quartz = Map.of("jfrog.eventing.outbox.scheduler.type", "quartz");
        Map<String, Object> haEnabled = new HashMap<>(quartz);
        haEnabled.put("jfrog.eventing.outbox.ha-enabled", "true");
        Map<String, Object> haDisabledCheck = new HashMap<>(haEnabled);
        haDisabledCheck.put("jfrog.eventing.outbox.quartz.clustering-validation", "disabled");
        Map<String, Object> strict = new HashMap<>(quartz);
        strict.put("jfrog.eventing.outbox.quartz.clustering-validation", "strict");
        Map<String, Object> clustered = new HashMap<>(strict);
        clustered.putAll(Map.of("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX",
                "org.quartz.jobStore.isClustered", "true", "org.quartz.scheduler.instanceId", "AUTO",
                "org.quartz.jobStore.clusterCheckinInterval", "10000"));

        // HA with the default validation mode, and strict mode without HA, both fail at refresh
        // when Quartz is not clustered, with the validator's exception as the root cause.
        for (Map<String, Object> failing : List.of(haEnabled, strict)) {
            try (AnnotationConfigApplicationContext context = context(failing, OutboxQuartzValidationConfiguration.class)) {
                BeanCreationException e = assertThrows(BeanCreationException.class, context::refresh);
                assertInstanceOf(OutboxQuartzHaValidator.OutboxHaConfigurationException.class, e.getMostSpecificCause());
            }
        }
        // Quartz alone is not checked for clustering, and HA with the check disabled starts
        // despite the unclustered settings.
        for (Map<String, Object> passing : List.of(quartz, haDisabledCheck)) {
            try (AnnotationConfigApplicationContext context = context(passing, OutboxQuartzValidationConfiguration.class)) {
                context.refresh();
            }
        }
        // The same clustering settings in the Spring Boot spring.quartz form, on top of HA.
        Map<String, Object> bootClustered = new HashMap<>(haEnabled);
        bootClustered.putAll(Map.of("spring.quartz.job-store-type", "jdbc",
                "spring.quartz.properties.org.quartz.jobStore.isClustered", "true",
                "spring.quartz.properties.org.quartz.scheduler.instanceId", "AUTO",
                "spring.quartz.properties.org.quartz.jobStore.clusterCheckinInterval", "10000"));
        // Both forms pass once a DataSource bean exists; the unconfigured H2 data source is there
        // only to be found as that bean.
        for (Map<String, Object> configured : List.of(clustered, bootClustered)) {
            try (AnnotationConfigApplicationContext withDataSource = context(configured, OutboxQuartzValidationConfiguration.class)) {
                withDataSource.registerBean(javax.sql.DataSource.class, org.h2.jdbcx.JdbcDataSource::new);
                withDataSource.refresh();
            }
        }

        // Calls the validator directly: clustering is on but no instance id is given, which strict
        // mode reports as critical.
        Map<String, String> quartzProperties = new HashMap<>(Map.of("org.quartz.jobStore.isClustered", "true",
                "org.quartz.jobStore.clusterCheckinInterval", "10000"));
        OutboxQuartzHaValidator noInstanceId = new OutboxQuartzHaValidator(quartzProperties, true, true,
                new org.h2.jdbcx.JdbcDataSource(), org.jalrenor.eventing.jfbus.outbox.ha.QuartzClusteringValidationMode.STRICT);
        assertTrue(assertThrows(OutboxQuartzHaValidator.OutboxHaConfigurationException.class, noInstanceId::validate)
                .getMessage().contains("[CRITICAL] org.quartz.scheduler.instanceId is not set"));
        // Adding the instance id is enough for the same settings to pass.
        quartzProperties.put("org.quartz.scheduler.instanceId", "AUTO");
        new OutboxQuartzHaValidator(quartzProperties, true, true, new org.h2.jdbcx.JdbcDataSource(),
                org.jalrenor.eventing.jfbus.outbox.ha.QuartzClusteringValidationMode.STRICT).validate();
    }

    @Test
    void haSchedulerFlushesEveryTenantThroughJobRequests() throws Exception {
        // The tenants' tables live in two databases, so each is dropped separately.
        dropTable(JdbcTestBridge.PG_URL, "ha_app_outbox_events");
        dropTable(JdbcTestBridge.MARIADB_URL, "ha_app_outbox_events");
        new JfbusAdminClient(TestClients.brokerClient(broker)).createTopic("ha", "orders", 1);
        TestLock lock;
        // Multitenancy is on and job requests are received as the meta tenant;
        // spring.application.name is the service name in the processor's request paths checked
        // below.
        try (AnnotationConfigApplicationContext context = context(Map.of(
                "jfrog.eventing.outbox.ha-enabled", "true",
                "jfrog.eventing.outbox.application-name", "ha-app",
                "spring.application.name", "ha-service",
                "jf.shared.multitenant.enabled", "true",
                "jfrog.eventing.outbox.scheduler.meta-tenant-id", "meta"), HaAppBeans.class, HaApp.class)) {
            context.refresh();
            lock = context.getBean(TestLock.class);
            OutboxOperator operator = context.getBean(OutboxOperator.class);
            // The MariaDB tenant's table is created explicitly before anything is written to it.
            operator.initializeSchema("tenant-maria");
            JfbusBrokerRestClient client = TestClients.brokerClient(broker);
            client.setOutbox(operator);
            // One event per tenant, so receiving two shows both databases were flushed.
            client.sendViaOutbox("ha", "orders", event((byte) 3), "tenant-pg");
            client.sendViaOutbox("ha", "orders", event((byte) 4), "tenant-maria");

            assertEquals(2, receive("ha", "orders", 2, Duration.ofSeconds(20)).size());
            // Waits until the processor has acknowledged a job request under the service name.
            await(() -> broker.requests().stream().anyMatch(r -> r.uri().startsWith("/events/acknowledge/ha-service/outbox_processor")));
            // Every receive of job requests has to carry the meta tenant header, not a business
            // tenant.
            assertTrue(broker.requests().stream().filter(r -> r.uri().startsWith("/events/receive/ha-service/outbox_processor"))
                    .allMatch(r -> "meta".equals(r.headers().get("X-JFrog-Tenant-Id"))));
            // More than two partitions on the PostgreSQL tenant shows the partition job ran there.
            assertTrue(partitions(operator, "tenant-pg") > 2);
        }
        // Checked after the context is closed: the partition job asked the application's lock for
        // its prefixed name, and a consumer close request reached the broker.
        assertTrue(lock.names.contains("jfrog-eventing-outbox:manage-partitions"));
        assertTrue(broker.requests().stream().anyMatch(r -> r.uri().startsWith("/admin/consumers/close")));
    }

    @Test
    void lockedActionsRunOnlyWhenTheLockIsAcquiredAndReleaseIt() {
        TestLock lock = new TestLock();

        // executeWithLock adds the prefix to each name and runs the action only while holding the
        // lock; the supplier form returns its result in an Optional, the runnable form returns
        // true.
        assertEquals(Optional.of("done"), lock.executeWithLock("job", () -> lock.lock.isHeldByCurrentThread() ? "done" : "unlocked"));
        assertTrue(lock.executeWithLock("task", () -> assertTrue(lock.lock.isHeldByCurrentThread())));
        // Both handles were closed, leaving the lock free.
        assertFalse(lock.lock.isLocked());
        assertEquals(List.of("jfrog-eventing-outbox:job", "jfrog-eventing-outbox:task"), lock.names);

        // Another thread takes the lock and never releases it, so tryLock on this thread fails
        // from here on.
        CompletableFuture.runAsync(lock.lock::lock).join();
        // Without the lock the supplier is skipped and the result is empty; the runnable form
        // returns false and its action, which would fail the test, never runs.
        assertEquals(Optional.empty(), lock.executeWithLock("job", () -> "done"));
        assertFalse(lock.executeWithLock("task", () -> { fail("ran without the lock"); }));
    }
}
