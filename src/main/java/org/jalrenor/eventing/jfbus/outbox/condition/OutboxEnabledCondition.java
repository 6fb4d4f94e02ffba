package org.jalrenor.eventing.jfbus.outbox.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition that only matches when transactional outbox is enabled.
 * Checks the property {@code jfrog.eventing.outbox.enabled=true}.
 * Used to activate outbox pattern-specific configuration.
 */
public class OutboxEnabledCondition implements Condition {

	public static final String OUTBOX_ENABLED_PROPERTY = "jfrog.eventing.outbox.enabled";
	public static final String ENABLED_VALUE = "true";

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		final var environment = context.getEnvironment();

		final var enabledValue = environment.getProperty(OUTBOX_ENABLED_PROPERTY);
		// The comparison ignores case, so "TRUE" also enables the outbox. A missing property gives
		// null, which never matches.
		return ENABLED_VALUE.equalsIgnoreCase(enabledValue);
	}
}
