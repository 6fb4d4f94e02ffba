package org.jalrenor.eventing.jfbus.outbox.partition;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz Job for managing partition lifecycle (create future + drop old partitions).
 * Runs on the configured interval (default: 30 minutes) and manages partitions for all tenants.
 * <p>
 * This job automatically iterates over all tenants obtained from the bridge provider.
 * No manual tenant registration is required.
 */
@Slf4j
@DisallowConcurrentExecution
@RequiredArgsConstructor
public class OutboxPartitionsLifecycleJobQuartz implements Job {

    private final OutboxOperator outboxOperator;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.debug("Executing Outbox Partitions Lifecycle Job (Quartz)");

        // Get all tenants via bridge provider and manage partitions for each
        List<String> tenants = outboxOperator.getBridgeProvider().getAllTenants();
        // Tenants are handled one after another on the Quartz worker thread. An empty list makes
        // the run a no-op.
        for (String tenant : tenants) {
            // Failures are caught per tenant and only logged, so one failing tenant does not skip
            // the rest. Such a failure is not reported to Quartz.
            try {
                outboxOperator.managePartitions(tenant);
                log.debug("Outbox Partitions Lifecycle Job completed successfully for tenant {}", tenant);
            } catch (Exception e) {
                log.error("Error during Outbox Partitions Lifecycle Job execution for tenant {}", tenant, e);
            }
        }
    }
}
