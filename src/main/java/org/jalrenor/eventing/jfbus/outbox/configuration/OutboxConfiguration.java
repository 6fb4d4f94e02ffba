package org.jalrenor.eventing.jfbus.outbox.configuration;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.SingleTenantAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxEnabledCondition;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxMissingBeanConditions;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Auto-configuration for JFrog Event Bus outbox pattern.
 * Activated when {@code jfrog.eventing.outbox.enabled=true}.
 *
 * <p>This configuration:
 * <ul>
 *   <li>Creates the bridge provider wrapper unless one is already defined</li>
 * </ul>
 *
 * @see OutboxAppBridgeProvider
 */
@Slf4j
@Configuration
@Conditional(OutboxEnabledCondition.class)
public class OutboxConfiguration {


	/**
	 * Creates the bridge provider.
	 * <p>
	 * Wraps the single outbox bridge as a {@link SingleTenantAppBridgeProvider}.
	 * </p>
	 *
	 * @param outboxAppBridge the outbox bridge for transactional persistence
	 * @return the single-tenant bridge provider
	 */
	@Bean
	@Conditional(OutboxMissingBeanConditions.MissingOutboxAppBridgeProvider.class)
	public OutboxAppBridgeProvider outboxAppBridgeProvider(OutboxAppBridge outboxAppBridge) {
		// Runs only when the outbox property is "true" and no OutboxAppBridgeProvider exists.
		// Spring must supply an OutboxAppBridge argument, so creation fails if no such bean is
		// defined.
		log.info("Creating SingleTenantAppBridgeProvider from OutboxAppBridge");
		return new SingleTenantAppBridgeProvider(outboxAppBridge);
	}
}
