package com.g1.dcg.component;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Expiration of a named component: its date, warning period, message and the infos of its parts.
 */
public class ExpirationInfo implements Comparable<ExpirationInfo> {

    private String name;
    private Date date;
    private boolean expirationFatal;
    private String expirationInfo;
    private int warningPeriod;
    private final List<ExpirationInfo> expirationInfos = new ArrayList<>();

    public ExpirationInfo(String name) {
        this.name = name;
    }

    public ExpirationInfo(String name, Date date) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isFatallyExpired() {
        return expirationFatal;
    }

    public void setExpirationFatal(boolean expirationFatal) {
        this.expirationFatal = expirationFatal;
    }

    public String getExpirationInfo() {
        return expirationInfo;
    }

    public void setExpirationInfo(String expirationInfo) {
        this.expirationInfo = expirationInfo;
    }

    public int getWarningPeriod() {
        return warningPeriod;
    }

    public void setWarningPeriod(int warningPeriod) {
        this.warningPeriod = warningPeriod;
    }

    public void add(ExpirationInfo info) {
        expirationInfos.add(info);
    }

    /**
     * Checks this info and its parts against the given number of days.
     */
    public void check(int daysToExpire) {
        throw new UnsupportedOperationException("Not yet: Stages, stage settings, complex types, converters and expiration work through the started server");
    }

    /**
     * Returns this info without the entries that passed the check, or null when none is left.
     */
    public ExpirationInfo removeOkay() {
        throw new UnsupportedOperationException("Not yet: Stages, stage settings, complex types, converters and expiration work through the started server");
    }

    @Override
    public int compareTo(ExpirationInfo other) {
        throw new UnsupportedOperationException("Not yet: Stages, stage settings, complex types, converters and expiration work through the started server");
    }
}
