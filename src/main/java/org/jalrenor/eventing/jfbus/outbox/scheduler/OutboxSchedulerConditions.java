package org.jalrenor.eventing.jfbus.outbox.scheduler;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Utility class providing reusable condition classes for outbox scheduler selection.
 * These conditions determine which scheduler (Quartz or Spring) should be active
 * based on {@code processor.enabled}, {@code ha-enabled} and {@code scheduler.type} configuration.
 *
 * <p>Configuration properties:</p>
 * <ul>
 *   <li>{@code jfrog.eventing.outbox.ha-enabled} - master HA switch. Default is {@code false}.</li>
 *   <li>{@code jfrog.eventing.outbox.scheduler.type} - scheduler framework ({@code spring} or {@code quartz}).
 *       Default is {@code spring}.</li>
 *   <li>{@code jfrog.eventing.outbox.processor.enabled} - processor switch. Default is {@code true}.</li>
 * </ul>
 *
 * <p>Processing mode combinations:</p>
 * <ul>
 *   <li><b>non-HA</b>: {@code ha-enabled=false} (default) + {@code scheduler.type=spring} → Spring scheduler</li>
 *   <li><b>HA-spring</b>: {@code ha-enabled=true} + {@code scheduler.type=spring} → HA Spring scheduler</li>
 *   <li><b>quartz</b>: {@code scheduler.type=quartz} → Quartz scheduler, regardless of {@code ha-enabled}</li>
 * </ul>
 *
 * <p>This is a final utility class with a private constructor to prevent instantiation.</p>
 */
public final class OutboxSchedulerConditions {

    public static final String SCHEDULER_TYPE_PROPERTY = "jfrog.eventing.outbox.scheduler.type";
    public static final String HA_ENABLED_PROPERTY = "jfrog.eventing.outbox.ha-enabled";
    public static final String PROCESSOR_ENABLED_PROPERTY = "jfrog.eventing.outbox.processor.enabled";

    /**
     * Throws rather than only being private, so reflection cannot create an instance either.
     */
    private OutboxSchedulerConditions() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static class QuartzSchedulerCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Looks only at the scheduler type and ignores processor.enabled and ha-enabled.
            return resolveSchedulerType(context) == OutboxSchedulerType.QUARTZ;
        }
    }

    public static class QuartzProcessorCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Quartz mode never reads ha-enabled.
            return isProcessorEnabled(context) && resolveSchedulerType(context) == OutboxSchedulerType.QUARTZ;
        }
    }

    /**
     * Condition for non-HA Spring scheduler (single-pod deployments).
     * Active when: processor enabled + scheduler.type=spring + ha-enabled=false
     */
    public static class SpringSchedulerCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // This condition and SpringHaSchedulerCondition differ only in ha-enabled, so at most
            // one of them matches for a given environment.
            return isProcessorEnabled(context)
                    && resolveSchedulerType(context) == OutboxSchedulerType.SPRING
                    && !isHaEnabled(context);
        }
    }

    /**
     * Condition for HA Spring scheduler (multi-pod deployments).
     * Active when: processor enabled + scheduler.type=spring + ha-enabled=true
     */
    public static class SpringHaSchedulerCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            return isProcessorEnabled(context)
                    && resolveSchedulerType(context) == OutboxSchedulerType.SPRING
                    && isHaEnabled(context);
        }
    }

    public static boolean isHaEnabled(ConditionContext context) {
        // Absent means false. Boolean.parseBoolean ignores case and treats any other value than
        // "true" as false, so "yes" leaves HA off.
        String value = context.getEnvironment().getProperty(HA_ENABLED_PROPERTY, "false");
        return Boolean.parseBoolean(value);
    }

    public static boolean isProcessorEnabled(ConditionContext context) {
        // Absent means true. However, any present value other than "true" (ignoring case) turns
        // the processor off, for example "1".
        String value = context.getEnvironment().getProperty(PROCESSOR_ENABLED_PROPERTY, "true");
        return Boolean.parseBoolean(value);
    }

    /**
     * Resolves the scheduler type from configuration.
     *
     * @param context the condition context
     * @return the scheduler type (defaults to SPRING if not specified or invalid)
     */
    public static OutboxSchedulerType resolveSchedulerType(ConditionContext context) {
        String typeValue = context.getEnvironment().getProperty(SCHEDULER_TYPE_PROPERTY);
        // A missing or blank value falls back to SPRING.
        if (typeValue == null || typeValue.isBlank()) {
            return OutboxSchedulerType.SPRING;
        }
        try {
            // Case-insensitive, with dashes mapped to underscores, so "quartz" and "Quartz" both
            // resolve to QUARTZ. toUpperCase uses the default locale.
            return OutboxSchedulerType.valueOf(typeValue.toUpperCase().replace("-", "_"));
        } catch (IllegalArgumentException e) {
            // An unknown value such as "quartzz" falls back to SPRING instead of failing startup.
            return OutboxSchedulerType.SPRING;
        }
    }
}
