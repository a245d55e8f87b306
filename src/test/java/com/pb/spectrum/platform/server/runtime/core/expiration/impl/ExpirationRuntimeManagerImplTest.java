/*
 * Starts a runtime server, adds Expirable singletons named "sample." to its bean factory, and
 * checks which names ExpirationRuntimeManager reports for a 30-day window and in what order. names
 * keeps only entries containing "sample.", so expirable beans of the server itself do not disturb
 * the expected lists. The beans are added after start, so the assertions rely on the manager
 * collecting them when it is called.
 */
package com.pb.spectrum.platform.server.runtime.core.expiration.impl;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.runtime.core.RuntimeServer;
import com.pb.spectrum.platform.server.runtime.core.expiration.ExpirationRuntimeManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExpirationRuntimeManagerImplTest {

    private static ConfigurableApplicationContext ctx;

    @BeforeAll
    static void start() {
        ctx = RuntimeServer.start();
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    /**
     * A negative count gives a date in the past, which is how the expired entries are built.
     */
    private static Date inDays(int days) {
        return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));
    }

    private static void bean(String name, Expirable bean) {
        ctx.getBeanFactory().registerSingleton(name, bean);
    }

    /**
     * The first argument is the 30-day window; removeOkay true drops entries that need no
     * attention.
     */
    private static List<String> names(boolean removeOkay) {
        return ctx.getBean(ExpirationRuntimeManager.class).getRuntimeExpirationInfo(30, removeOkay).stream()
                .map(ExpirationInfo::getName).filter(n -> n.contains("sample.")).collect(Collectors.toList());
    }

    @Test
    void expiredSoonExpiringAndFailingBeansAreReportedInDateOrder() {
        bean("sample.soon", () -> new ExpirationInfo("sample.soon", inDays(5)));
        bean("sample.okay", () -> new ExpirationInfo("sample.okay", inDays(100)));
        // Already expired: one day in the past.
        bean("sample.expired", () -> new ExpirationInfo("sample.expired", inDays(-1)));
        // A bean whose info call throws is still reported, under the name "Error accessing
        // expiration info: sample.failing".
        bean("sample.failing", () -> {
            throw new IllegalStateException("no licence file");
        });
        bean("sample.warned", () -> {
            ExpirationInfo info = new ExpirationInfo("sample.warned", inDays(40));
            // At 40 days it lies outside the 30-day window, but its own 60-day warning period
            // brings it into the report.
            info.setWarningPeriod(60);
            return info;
        });
        // The parent has no date of its own; its expired child makes it reported under the
        // parent's name.
        bean("sample.nested", () -> {
            ExpirationInfo info = new ExpirationInfo("sample.nested");
            info.add(new ExpirationInfo("sample.nested.okay", inDays(100)));
            info.add(new ExpirationInfo("sample.nested.expired", inDays(-2)));
            return info;
        });
        bean("sample.nestedOkay", () -> {
            ExpirationInfo info = new ExpirationInfo("sample.nestedOkay");
            info.add(new ExpirationInfo("sample.nestedOkay.part", inDays(100)));
            return info;
        });

        // With removeOkay true, sample.okay (100 days) and sample.nestedOkay, whose only child is
        // 100 days away, are left out.
        assertEquals(Arrays.asList("sample.expired", "Error accessing expiration info: sample.failing", "sample.soon", "sample.warned",
                "sample.nested"), names(true));
        // With removeOkay false all seven appear, sample.okay after sample.warned and
        // sample.nestedOkay last.
        assertEquals(Arrays.asList("sample.expired", "Error accessing expiration info: sample.failing", "sample.soon", "sample.warned",
                "sample.okay", "sample.nested", "sample.nestedOkay"), names(false));
    }
}
