package org.jalrenor.eventing.jfbus.outbox.condition;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Abstract condition for checking if a bean is missing in the context.
 * Subclasses define which bean type to check for absence.
 */
public abstract class MissingBeanCondition implements Condition {

	/**
	 * Returns the bean type to check for absence.
	 *
	 * @return the bean class type
	 */
	protected abstract Class<?> getBeanType();

	/**
	 * Returns the bean name to check for absence by name.
	 * When provided, the condition checks by name before type.
	 * Subclasses can override to enable name-based matching.
	 *
	 * @return the bean name, or null to skip name check
	 */
	protected String getBeanName() {
		return null;
	}

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		final ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
		// Without a bean factory nothing can be looked up, so the condition matches and the
		// default bean is created.
		if (beanFactory == null) {
			return true; // No factory, assume missing
		}

		// Check by name first if provided
		final var beanName = getBeanName();
		// A blank name counts as no name. When a name is given, the type check is never reached,
		// even if a bean of that type exists under another name.
		if (beanName != null && !beanName.isBlank()) {
			return !beanFactory.containsBeanDefinition(beanName);
		}

		// Fall back to type check
		final var beanType = getBeanType();
		// Matches only when no bean of this type or a subtype is defined, so two or more beans
		// also block the default.
		final String[] beanNames = beanFactory.getBeanNamesForType(beanType);
		return beanNames.length == 0;
	}
}
