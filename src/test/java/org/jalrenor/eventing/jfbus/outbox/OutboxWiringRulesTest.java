/*
 * Checks three outbox wiring rules: which scheduler condition matches a given set of properties,
 * that beans an application already defines stop the Quartz outbox configuration from adding its
 * own, and how TenantFlushExecutor orders tenants and bounds its wait. The condition checks go
 * through matches, which feeds property pairs into a bare environment. The wiring check registers
 * ready-made instances through registerSingleton before the configuration class and then refreshes
 * the context. The flush checks use operator, which builds an OutboxOperator whose per-tenant
 * flush is replaced by a callback.
 */
package org.jalrenor.eventing.jfbus.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.eventing.jfbus.JdbcTestBridge;
import org.jalrenor.eventing.jfbus.outbox.annotation.EnableJfbusOutboxQuartz;
import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.SingleTenantAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.ha.OutboxQuartzHaValidator;
import org.jalrenor.eventing.jfbus.outbox.ha.QuartzClusteringValidationMode;
import org.jalrenor.eventing.jfbus.outbox.ha.QuartzHaConfig;
import org.jalrenor.eventing.jfbus.outbox.partition.OutboxPartitionsLifecycleJobQuartz;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxFlushJobQuartz;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.jalrenor.eventing.jfbus.outbox.scheduler.OutboxSchedulerConditions;
import org.jalrenor.eventing.jfbus.outbox.scheduler.TenantFlushExecutor;
import org.jalrenor.eventing.jfbus.producer.DefaultProducerRegistry;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.ResourceLoader;

class OutboxWiringRulesTest {

    /**
     * Evaluates a condition against only the given properties, passed as alternating key and
     * value: matches(c, "a", "true") sets a=true, and an odd count reads past the array end and
     * throws. The test source is added first so it outranks system properties and environment
     * variables. Every other part of the context, and the annotation metadata, is null, so only
     * conditions that read nothing but the environment can be checked this way.
     */
    private static boolean matches(Condition condition, String... properties) {
        StandardEnvironment environment = new StandardEnvironment();
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        environment.getPropertySources().addFirst(new MapPropertySource("test", map));
        return condition.matches(new ConditionContext() {
            @Override
            public BeanDefinitionRegistry getRegistry() {
                return null;
            }

            @Override
            public ConfigurableListableBeanFactory getBeanFactory() {
                return null;
            }

            @Override
            public Environment getEnvironment() {
                return environment;
            }

            @Override
            public ResourceLoader getResourceLoader() {
                return null;
            }

            @Override
            public ClassLoader getClassLoader() {
                return null;
            }
        }, null);
    }

    @Test
    void schedulerIsChosenByTypeHaAndProcessorProperties() {
        var spring = new OutboxSchedulerConditions.SpringSchedulerCondition();
        var springHa = new OutboxSchedulerConditions.SpringHaSchedulerCondition();
        var quartz = new OutboxSchedulerConditions.QuartzSchedulerCondition();
        var quartzProcessor = new OutboxSchedulerConditions.QuartzProcessorCondition();
        String type = OutboxSchedulerConditions.SCHEDULER_TYPE_PROPERTY;
        String processor = OutboxSchedulerConditions.PROCESSOR_ENABLED_PROPERTY;

        // With no properties the plain Spring scheduler is the default, and neither the HA nor the
        // Quartz variant matches.
        assertTrue(matches(spring) && !matches(springHa) && !matches(quartz));
        // An unrecognised scheduler type falls back to the plain Spring scheduler instead of
        // matching nothing.
        assertTrue(matches(spring, type, "no-such-type"));
        // Enabling HA moves the choice from the plain Spring scheduler to its HA variant, so the
        // two don't both match for the same flag.
        assertTrue(matches(springHa, OutboxSchedulerConditions.HA_ENABLED_PROPERTY, "true"));
        assertFalse(matches(spring, OutboxSchedulerConditions.HA_ENABLED_PROPERTY, "true"));
        // The type is compared without regard to case, since "Quartz" matches, and choosing Quartz
        // turns the plain Spring scheduler off.
        assertTrue(matches(quartz, type, "Quartz") && matches(quartzProcessor, type, "quartz") && !matches(spring, type, "quartz"));
        // Turning the processor off keeps Quartz as the scheduler but drops the Quartz processor,
        // so the two can be switched separately.
        assertTrue(matches(quartz, type, "quartz", processor, "false"));
        assertFalse(matches(quartzProcessor, type, "quartz", processor, "false"));
        // The plain Spring scheduler also needs the processor enabled, so this property switches
        // it off too.
        assertFalse(matches(spring, processor, "false"));
    }

    /**
     * Application that only turns on the Quartz outbox and declares no beans of its own.
     */
    @Configuration
    @EnableJfbusOutboxQuartz
    static class QuartzApp {
    }

    @Test
    void applicationBeansReplaceEveryDefault() {
        JdbcTestBridge bridge = new JdbcTestBridge("jdbc:h2:mem:unused", DatabaseType.GENERIC);
        OutboxAppBridgeProvider provider = new SingleTenantAppBridgeProvider(bridge);
        EventsApi eventsApi = new EventsApi();
        OutboxOperatorConfig config = OutboxOperatorConfig.builder().build();
        ProducerRegistry registry = new DefaultProducerRegistry(eventsApi);
        OutboxOperator operator = new OutboxOperator(eventsApi, config, registry, provider);
        JobDetail flushJob = JobBuilder.newJob(OutboxFlushJobQuartz.class).withIdentity("user-flush").storeDurably().build();
        JobDetail partitionJob = JobBuilder.newJob(OutboxPartitionsLifecycleJobQuartz.class).withIdentity("user-partitions").storeDurably().build();
        Trigger flushTrigger = TriggerBuilder.newTrigger().withIdentity("user-flush").forJob(flushJob).build();
        Trigger partitionTrigger = TriggerBuilder.newTrigger().withIdentity("user-partitions").forJob(partitionJob).build();
        OutboxQuartzHaValidator validator = new OutboxQuartzHaValidator(QuartzHaConfig.builder().build(), QuartzClusteringValidationMode.STRICT);
        InitializingBean validationTrigger = () -> { };
        // Insertion order is kept so registration happens in a fixed order. The last five entries
        // use the same names the test later looks up for the job details, triggers and validation
        // trigger; the rest use other names, so they can only stand in for the defaults by type.
        Map<String, Object> beans = new java.util.LinkedHashMap<>();
        beans.put("userBridge", bridge);
        beans.put("userProvider", provider);
        beans.put("userEventsApi", eventsApi);
        beans.put("userConfig", config);
        beans.put("userRegistry", registry);
        beans.put("userOperator", operator);
        beans.put("userFlushJob", new OutboxFlushJobQuartz(operator));
        beans.put("userPartitionsJob", new OutboxPartitionsLifecycleJobQuartz(operator));
        beans.put("outboxFlushJobDetail", flushJob);
        beans.put("outboxFlushJobTrigger", flushTrigger);
        beans.put("outboxPartitionsLifeCycleJobDetail", partitionJob);
        beans.put("outboxPartitionsLifeCycleJobTrigger", partitionTrigger);
        beans.put("userValidator", validator);
        beans.put("outboxQuartzValidationTrigger", validationTrigger);

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Enables the outbox and selects Quartz so the Quartz wiring is active for the
            // refresh.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                    "jfrog.eventing.outbox.enabled", "true", OutboxSchedulerConditions.SCHEDULER_TYPE_PROPERTY, "quartz")));
            // The application's instances are registered before the configuration class, so they
            // are already defined when the configuration is processed at refresh.
            beans.forEach((name, bean) -> registerSingleton(context, name, bean));
            context.register(QuartzApp.class);
            context.refresh();

            for (Class<?> type : List.of(OutboxDatabaseBridge.class, OutboxAppBridgeProvider.class, EventsApi.class,
                    OutboxOperatorConfig.class, ProducerRegistry.class, OutboxOperator.class, OutboxFlushJobQuartz.class,
                    OutboxPartitionsLifecycleJobQuartz.class, OutboxQuartzHaValidator.class)) {
                // A count of one per type means no default was added next to the application's
                // instance; a second bean would make it 2.
                assertEquals(1, context.getBeansOfType(type).size(), type.getSimpleName());
            }
            for (String name : List.of("outboxFlushJobDetail", "outboxFlushJobTrigger", "outboxPartitionsLifeCycleJobDetail",
                    "outboxPartitionsLifeCycleJobTrigger", "outboxQuartzValidationTrigger")) {
                // Identity, not just presence, shows the application's object was kept rather than
                // replaced by another definition under the same name.
                assertSame(beans.get(name), context.getBean(name), name);
            }
        }
    }

    /**
     * Registers an existing instance under a name, with its runtime class as the bean type so
     * lookups by any interface it implements find it; the unchecked cast only ties that class to
     * the supplier's type.
     */
    @SuppressWarnings("unchecked")
    private static <T> void registerSingleton(AnnotationConfigApplicationContext context, String name, T bean) {
        context.registerBean(name, (Class<T>) bean.getClass(), () -> bean);
    }

    @Test
    void flushRotatesTheFirstTenantAndStopsWaitingAtTheTimeout() {
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        // Each flush appends its tenant id; the list is synchronized because the flushes may run
        // on the executor's threads.
        OutboxOperator operator = operator(List.of("a", "b", "c"), tenant -> order.add(tenant));
        TenantFlushExecutor executor = new TenantFlushExecutor("rotation", "test", 1);

        // Each flush visits all three tenants and sums one event each to 3, and the second call
        // starts one tenant further on: a, b, c, then b, c, a.
        assertEquals(3, executor.executeFlush(operator));
        assertEquals(3, executor.executeFlush(operator));
        assertEquals(List.of("a", "b", "c", "b", "c", "a"), order);
        executor.shutdown();

        // The slow tenant sleeps far longer than the 100 ms flush duration set in operator; if the
        // sleep is interrupted, the interrupt flag is restored.
        OutboxOperator slow = operator(List.of("fast", "slow"), tenant -> {
            if (tenant.equals("slow")) {
                try {
                    Thread.sleep(7_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        TenantFlushExecutor timingOut = new TenantFlushExecutor("timeout", "test", 2);
        long started = System.nanoTime();
        // Only the fast tenant's event is counted, and the call returns well before the slow
        // tenant's 7 seconds pass, so the executor gives up waiting instead of blocking on the
        // slow flush.
        assertEquals(1, timingOut.executeFlush(slow));
        assertTrue(Duration.ofNanos(System.nanoTime() - started).compareTo(Duration.ofSeconds(7)) < 0);
        timingOut.shutdown();
    }

    /**
     * Builds an operator for the given tenants whose flushPendingEvents only hands the tenant to
     * flush and reports one event, so the executor can be observed without an events API, registry
     * or bridge; the provider returns null for every bridge. The 100 ms maxFlushDuration is the
     * only time limit configured here.
     */
    private static OutboxOperator operator(List<String> tenants, java.util.function.Consumer<String> flush) {
        OutboxOperatorConfig config = OutboxOperatorConfig.builder().maxFlushDuration(Duration.ofMillis(100)).build();
        OutboxAppBridgeProvider provider = new OutboxAppBridgeProvider() {
            @Override
            public org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge getBridge(String tenantId) {
                return null;
            }

            @Override
            public List<String> getAllTenants() {
                return tenants;
            }
        };
        return new OutboxOperator(null, config, null, provider) {
            @Override
            public int flushPendingEvents(String tenant, Instant deadline) {
                flush.accept(tenant);
                return 1;
            }
        };
    }
}
