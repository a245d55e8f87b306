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

    private static Date inDays(int days) {
        return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));
    }

    private static void bean(String name, Expirable bean) {
        ctx.getBeanFactory().registerSingleton(name, bean);
    }

    private static List<String> names(boolean removeOkay) {
        return ctx.getBean(ExpirationRuntimeManager.class).getRuntimeExpirationInfo(30, removeOkay).stream()
                .map(ExpirationInfo::getName).filter(n -> n.contains("i4.")).collect(Collectors.toList());
    }

    @Test
    void expiredSoonExpiringAndFailingBeansAreReportedInDateOrder() {
        bean("i4.soon", () -> new ExpirationInfo("i4.soon", inDays(5)));
        bean("i4.okay", () -> new ExpirationInfo("i4.okay", inDays(100)));
        bean("i4.expired", () -> new ExpirationInfo("i4.expired", inDays(-1)));
        bean("i4.failing", () -> {
            throw new IllegalStateException("no licence file");
        });
        bean("i4.warned", () -> {
            ExpirationInfo info = new ExpirationInfo("i4.warned", inDays(40));
            info.setWarningPeriod(60);
            return info;
        });
        bean("i4.nested", () -> {
            ExpirationInfo info = new ExpirationInfo("i4.nested");
            info.add(new ExpirationInfo("i4.nested.okay", inDays(100)));
            info.add(new ExpirationInfo("i4.nested.expired", inDays(-2)));
            return info;
        });
        bean("i4.nestedOkay", () -> {
            ExpirationInfo info = new ExpirationInfo("i4.nestedOkay");
            info.add(new ExpirationInfo("i4.nestedOkay.part", inDays(100)));
            return info;
        });

        assertEquals(Arrays.asList("i4.expired", "Error accessing expiration info: i4.failing", "i4.soon", "i4.warned",
                "i4.nested"), names(true));
        assertEquals(Arrays.asList("i4.expired", "Error accessing expiration info: i4.failing", "i4.soon", "i4.warned",
                "i4.okay", "i4.nested", "i4.nestedOkay"), names(false));
    }
}
