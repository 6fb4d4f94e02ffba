/*
 * Groups the Spring conditions that let the outbox setup register each default bean only when the
 * application has not already registered one. Every nested class extends MissingBeanCondition and
 * supplies a bean type, and some also a bean name. MissingBeanCondition.matches then tests the
 * name when one is given, and otherwise looks up bean names of the type. The result therefore
 * depends on which bean definitions exist when the condition is evaluated.
 */
package org.jalrenor.eventing.jfbus.outbox.condition;

import lombok.experimental.UtilityClass;

import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.ha.OutboxQuartzHaValidator;
import org.jalrenor.eventing.jfbus.outbox.partition.OutboxPartitionsLifecycleJobQuartz;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxFlushJobQuartz;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Container for all "missing bean" conditions used in outbox mode configuration.
 * These conditions determine whether default beans should be created or if the user
 * provided their own.
 */
@UtilityClass
public class OutboxMissingBeanConditions {

	/**
	 * Each nested condition matches only when no bean of its type exists, so a bean the user
	 * defines replaces the default. Where several beans share a type (JobDetail, Trigger,
	 * InitializingBean), the condition overrides getBeanName and checks that one bean name instead.
	 */
	public static class MissingOutboxAppBridge extends MissingBeanCondition {

		/**
		 * Matching is by type, so an OutboxAppBridge registered under any bean name, including a
		 * subtype, suppresses the default.
		 */
		@Override
		protected Class<?> getBeanType() {
			return OutboxAppBridge.class;
		}
	}

	public static class MissingOutboxDatabaseBridge extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return OutboxDatabaseBridge.class;
		}
	}

	public static class MissingOutboxAppBridgeProvider extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return OutboxAppBridgeProvider.class;
		}
	}

	/**
	 * Any bean assignable to EventsApi counts, so a client the application defines replaces the
	 * default one.
	 */
	public static class MissingEventsApi extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return EventsApi.class;
		}
	}

	public static class MissingOutboxOperatorConfig extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return OutboxOperatorConfig.class;
		}
	}

	public static class MissingProducerRegistry extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return ProducerRegistry.class;
		}
	}

	public static class MissingOutboxOperator extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return OutboxOperator.class;
		}
	}

	/**
	 * A type lookup here means a second flush job implementation of this class, under any name,
	 * also blocks the default.
	 */
	public static class MissingOutboxFlushJobQuartz extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return OutboxFlushJobQuartz.class;
		}
	}

	public static class MissingOutboxFlushJobDetail extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return JobDetail.class;
		}

		/**
		 * A non-blank name makes matches test only containsBeanDefinition for this name. For
		 * example, an existing outboxPartitionsLifeCycleJobDetail bean does not stop this
		 * JobDetail from being created.
		 */
		@Override
		protected String getBeanName() {
			return "outboxFlushJobDetail";
		}
	}

	public static class MissingOutboxFlushJobTrigger extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return Trigger.class;
		}

		/**
		 * Checked by name alone, so Trigger beans under other names never block this default.
		 */
		@Override
		protected String getBeanName() {
			return "outboxFlushJobTrigger";
		}
	}

	public static class MissingOutboxPartitionsLifecycleJobQuartz extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return OutboxPartitionsLifecycleJobQuartz.class;
		}
	}

	public static class MissingOutboxPartitionsLifeCycleJobDetail extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return JobDetail.class;
		}

		@Override
		protected String getBeanName() {
			// The name is compared case-sensitively, including the capital C in LifeCycle, and
			// differs from outboxFlushJobDetail so both JobDetail defaults can exist together.
			return "outboxPartitionsLifeCycleJobDetail";
		}
	}

	public static class MissingOutboxPartitionsLifeCycleJobTrigger extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return Trigger.class;
		}

		@Override
		protected String getBeanName() {
			return "outboxPartitionsLifeCycleJobTrigger";
		}
	}

	public static class MissingOutboxQuartzHaValidator extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			return OutboxQuartzHaValidator.class;
		}
	}

	public static class MissingOutboxQuartzValidationTrigger extends MissingBeanCondition {

		@Override
		protected Class<?> getBeanType() {
			// A type-only lookup would also count unrelated beans that implement InitializingBean,
			// which is why this condition checks the bean name instead.
			return InitializingBean.class;
		}

		@Override
		protected String getBeanName() {
			// Only a bean definition with exactly this name suppresses the default validation
			// trigger.
			return "outboxQuartzValidationTrigger";
		}
	}
}
