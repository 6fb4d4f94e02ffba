/*
 * Spring configuration, active only under OutboxEnabledCondition, that builds the outbox
 * publishing beans; each bean is created only when its matching missing-bean condition holds, so
 * an application can supply its own instead. Properties are parsed into an OutboxOperatorConfig. A
 * pooled Apache HTTP client is wrapped in a RestClient, an ApiClient and finally a
 * TenantAwareEventsApi. That one EventsApi feeds both the ProducerRegistry and the OutboxOperator.
 * The operator also receives the config and the bridge provider, and its schema is initialized
 * while the bean is being created.
 */
package org.jalrenor.eventing.jfbus.outbox.processor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.util.Timeout;
import org.jalrenor.eventing.jfbus.client.EventCountHeaderInterceptor;
import org.jalrenor.eventing.jfbus.client.JfbusClientObjectMappers;
import org.jalrenor.eventing.jfbus.outbox.TenantAwareEventsApi;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxEnabledCondition;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxMissingBeanConditions;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlConstants;
import org.jalrenor.eventing.jfbus.outbox.util.DurationParser;
import org.jalrenor.eventing.jfbus.producer.DefaultProducerRegistry;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClient;

/**
 * Auto-configuration for the Outbox Operator.
 *
 * <p>Wires the {@link OutboxOperator} together with its events API, configuration
 * and producer registry. Tenant headers are added by
 * {@code TenantAwareEventsApi.TenantHeaderInterceptor}.
 */
@Slf4j
@Configuration
@Conditional(OutboxEnabledCondition.class)
public class OutboxProcessorConfiguration {

    /**
     * Exposes the database bridge held by the application bridge, so components that need only an
     * OutboxDatabaseBridge can depend on it directly.
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxDatabaseBridge.class)
    public OutboxDatabaseBridge outboxDatabaseBridge(OutboxAppBridge outboxAppBridge) {
        log.info("Creating OutboxDatabaseBridge from OutboxAppBridge");
        return outboxAppBridge.getDatabaseBridge();
    }

    /**
     * Creates a dedicated EventsApi for the outbox processor.
     * Uses a pooled HTTP client to reuse connections across concurrent publishes.
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingEventsApi.class)
    public EventsApi outboxEventsApi(
            @Value("${jfrog.eventing.jfbus.server-url:http://localhost:8057/}") String brokerUrl,
            @Value("${jfrog.eventing.jfbus.http.max-connections:100}") int maxConnections,
            @Value("${jfrog.eventing.jfbus.http.max-per-route:20}") int maxPerRoute,
            @Value("${jfrog.eventing.jfbus.http.evict-idle-after:10s}") String evictIdleAfterStr) {

        // The fallback passed here matches the property's own default, so both paths give 10
        // seconds.
        Duration evictIdleAfter = DurationParser.parse(evictIdleAfterStr, Duration.ofSeconds(10));

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // Every request targets the single broker base URL, so the per-route cap, not the total,
        // usually bounds concurrent broker connections: with the defaults that is 20, not 100.
        connectionManager.setMaxTotal(maxConnections);
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);

        // Expired connections are evicted, and so are connections left idle longer than
        // evictIdleAfter, which keeps the pool from holding stale sockets between poll cycles.
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .evictExpiredConnections()
                .evictIdleConnections(Timeout.of(evictIdleAfter))
                .build();

        // The same date format is shared by the object mapper and the ApiClient, so date
        // serialization stays consistent across both.
        DateFormat dateFormat = ApiClient.createDefaultDateFormat();
        ObjectMapper objectMapper = JfbusClientObjectMappers.createApiMapper(dateFormat);

        // addFirst places the API mapper's Jackson converter ahead of the default converters, so
        // it handles JSON bodies; the interceptors run in the order they are registered.
        RestClient restClient = RestClient.builder()
                .baseUrl(brokerUrl)
                .requestFactory(new HttpComponentsClientHttpRequestFactory(httpClient))
                .requestInterceptor(new TenantAwareEventsApi.TenantHeaderInterceptor())
                .requestInterceptor(new EventCountHeaderInterceptor())
                .messageConverters(converters -> converters.addFirst(new MappingJackson2HttpMessageConverter(objectMapper)))
                .build();

        ApiClient apiClient = new ApiClient(restClient, objectMapper, dateFormat);
        // The broker URL is already the RestClient's base URL, so the ApiClient's own base path is
        // only "/".
        apiClient.setBasePath("/");

        log.info("Created TenantAwareEventsApi for outbox processor with broker URL: {}, maxConnections: {}, maxPerRoute: {}",
                brokerUrl, maxConnections, maxPerRoute);
        // Returned as EventsApi, so every bean that injects EventsApi, including the registry and
        // the operator, gets this tenant-aware instance.
        return new TenantAwareEventsApi(apiClient);
    }

    /**
     * Each property default here mirrors the builder default in OutboxOperatorConfig, so an unset
     * property and an omitted builder call give the same value.
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxOperatorConfig.class)
    public OutboxOperatorConfig outboxOperatorConfig(
            @Value("${jfrog.eventing.outbox.processor.batch-size:100}") int batchSize,
            @Value("${jfrog.eventing.outbox.processor.max-retries:3}") int maxRetries,
            @Value("${jfrog.eventing.outbox.processor.retry-backoff:1s}") String retryBackoffStr,
            @Value("${jfrog.eventing.outbox.processor.max-retry-backoff:30s}") String maxRetryBackoffStr,
            @Value("${jfrog.eventing.outbox.processor.max-flush-duration:4s}") String maxFlushDurationStr,
            @Value("${jfrog.eventing.outbox.processor.max-concurrent-tenants:8}") int maxConcurrentTenants,
            @Value("${jfrog.eventing.outbox.processor.interval-seconds:5}") int intervalSeconds,
            @Value("${jfrog.eventing.outbox.partition.size.hours:6}") int partitionSizeHours,
            @Value("${jfrog.eventing.outbox.partition.drop.threshold.hours:72}") int partitionRetentionHours,
            @Value("${jfrog.eventing.outbox.application-name:}") String applicationName) {

        Duration retryBackoff = DurationParser.parse(retryBackoffStr, Duration.ofSeconds(1));
        Duration maxRetryBackoff = DurationParser.parse(maxRetryBackoffStr, Duration.ofSeconds(30));
        Duration maxFlushDuration = DurationParser.parse(maxFlushDurationStr, Duration.ofSeconds(4));

        // The empty-string default of application-name is turned into null before the table name
        // is built; this property is separate from spring.application.name, which the registry
        // uses.
        String tableName = OutboxSqlConstants.buildTableName(applicationName.isBlank() ? null : applicationName);

        log.info("Creating OutboxOperatorConfig: tableName={}, batchSize={}, maxRetries={}, retryBackoff={}, " +
                "maxRetryBackoff={}, maxFlushDuration={}, maxConcurrentTenants={}, partitionSizeHours={}",
                tableName, batchSize, maxRetries, retryBackoff, maxRetryBackoff, maxFlushDuration,
                maxConcurrentTenants, partitionSizeHours);

        // futurePartitionsCount, emptyPartitionGracePeriodHours and partitionDropTimeoutSeconds
        // are not set here, so they keep their builder defaults of 3, 3 and 5.
        return OutboxOperatorConfig.builder()
                .batchSize(batchSize)
                .maxRetries(maxRetries)
                .retryBackoff(retryBackoff)
                .maxRetryBackoff(maxRetryBackoff)
                .maxFlushDuration(maxFlushDuration)
                .maxConcurrentTenants(maxConcurrentTenants)
                .intervalSeconds(intervalSeconds)
                .tableName(tableName)
                .partitionSizeHours(partitionSizeHours)
                .partitionRetentionHours(partitionRetentionHours)
                .build();
    }

    /**
     * The SpEL default #{null} makes a missing spring.application.name arrive as null rather than
     * as an empty string.
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingProducerRegistry.class)
    public ProducerRegistry producerRegistry(
            EventsApi eventsApi,
            @Value("${spring.application.name:#{null}}") String applicationName) {
        log.info("Creating shared ProducerRegistry with client name: {}", applicationName);
        return new DefaultProducerRegistry(eventsApi, applicationName);
    }

    /**
     * Creates the outbox operator, applies the minimum compression size and
     * initializes its schema.
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxOperator.class)
    public OutboxOperator outboxOperator(
            EventsApi eventsApi,
            OutboxOperatorConfig config,
            ProducerRegistry producerRegistry,
            OutboxAppBridgeProvider bridgeProvider,
            @Value("${jfrog.eventing.outbox.processor.min-compress-size:524288}") long minCompressSize) {

        log.info("Creating OutboxOperator batchSize={} minCompressSize={}", config.getBatchSize(), minCompressSize);
        // The operator and the producer registry share the same EventsApi bean, and therefore the
        // same HTTP connection pool.
        OutboxOperator operator = new OutboxOperator(eventsApi, config, producerRegistry, bridgeProvider);
        // Set before the schema is initialized and before the bean is exposed; the default is
        // 524288, which is 512 × 1024.
        operator.setMinCompressSize(minCompressSize);
        // Runs during bean creation, so any exception it throws propagates and fails the
        // application context instead of surfacing at the first flush.
        operator.initializeSchema(null);
        return operator;
    }
}
