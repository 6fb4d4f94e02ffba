package org.jalrenor.eventing.jfbus.outbox.processor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.scheduler.TenantFlushExecutor;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz Job implementation for outbox processing.
 * Polls the outbox table and publishes events to JFBus.
 * <p>
 * Supports time-bounded processing via the configured max flush duration.
 * Combined with {@code @DisallowConcurrentExecution}, this keeps scheduling predictable.
 */
@Slf4j
@DisallowConcurrentExecution
@RequiredArgsConstructor
public class OutboxFlushJobQuartz implements Job {

    /**
     * Static because Quartz may build a new job instance for each run; keeping it here lets all
     * runs share one thread pool. volatile is required for the double-checked initialisation
     * below.
     */
    private static volatile TenantFlushExecutor flushExecutor;

    private final OutboxOperator outboxOperator;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        getOrCreateExecutor().executeFlush(outboxOperator);
    }

    /**
     * Lazily initializes the shared {@link TenantFlushExecutor} using double-checked locking.
     * <p>
     * The pool size is taken from the operator's configured max concurrent tenants.
     * The executor uses a fixed thread pool with daemon threads.
     *
     * @return the shared TenantFlushExecutor instance
     */
    private TenantFlushExecutor getOrCreateExecutor() {
        if (flushExecutor == null) {
            synchronized (OutboxFlushJobQuartz.class) {
                if (flushExecutor == null) {
                    // The pool size is fixed on first use. Later changes to max concurrent tenants
                    // are not picked up.
                    int maxConcurrentTenants = outboxOperator.getConfig().getMaxConcurrentTenants();
                    flushExecutor = new TenantFlushExecutor("outbox-flush-quartz", "Quartz Outbox Flush Job", maxConcurrentTenants);
                }
            }
        }
        return flushExecutor;
    }
}
