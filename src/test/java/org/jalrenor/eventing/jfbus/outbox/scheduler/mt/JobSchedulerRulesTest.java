/*
 * Tests two rules of the multi-tenant outbox scheduler. The first is the idle backoff of
 * TenantBackoffTracker, driven by a clock moved by hand. The second is the tenant-to-bucket
 * mapping of OutboxJobScheduler.assignToTenantBucket.
 */
package org.jalrenor.eventing.jfbus.outbox.scheduler.mt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class JobSchedulerRulesTest {

    /**
     * Clock whose time changes only through advance, so the tracker's waits can be checked to the
     * millisecond; withZone ignores the zone and returns this same clock.
     */
    private static class MutableClock extends Clock {
        Instant now = Instant.parse("2026-01-01T00:00:00Z");

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }

        void advance(long millis) {
            now = now.plusMillis(millis);
        }
    }

    @Test
    void idleTenantsBackOffDoublingUpToTheCapAndDataResetsIt() {
        MutableClock clock = new MutableClock();
        // With 100 and 350, after the first idle result "t" is blocked at 0 ms and allowed at 200
        // ms, and after the second it is blocked at 349 ms and allowed at 350 ms, the cap; a
        // result with data brings the wait back to 100 ms (blocked at 99, allowed at 100).
        TenantBackoffTracker tracker = new TenantBackoffTracker(100, 350, clock);

        assertTrue(tracker.shouldProcess("t"));
        tracker.recordResult("t", false);
        assertFalse(tracker.shouldProcess("t"));
        clock.advance(200);
        assertTrue(tracker.shouldProcess("t"));
        tracker.recordResult("t", false);
        clock.advance(349);
        assertFalse(tracker.shouldProcess("t"));
        clock.advance(1);
        assertTrue(tracker.shouldProcess("t"));
        tracker.recordResult("t", true);
        clock.advance(99);
        assertFalse(tracker.shouldProcess("t"));
        clock.advance(1);
        assertTrue(tracker.shouldProcess("t"));

        // The second noOp() still lets "t" through after an idle result was recorded through the
        // first.
        TenantBackoffTracker.noOp().recordResult("t", false);
        assertTrue(TenantBackoffTracker.noOp().shouldProcess("t"));
    }

    @Test
    void tenantsFallIntoStableBucketsInRange() {
        // One fixed name must land in bucket 0 of 5, which pins the mapping, and each of the 200
        // generated names must fall in 0 to 6 for 7 buckets.
        assertEquals(0, OutboxJobScheduler.assignToTenantBucket("polygenelubricants", 5));
        IntStream.range(0, 200).mapToObj(i -> "tenant-" + i).forEach(tenant -> {
            int bucket = OutboxJobScheduler.assignToTenantBucket(tenant, 7);
            assertTrue(bucket >= 0 && bucket < 7);
        });
    }
}
