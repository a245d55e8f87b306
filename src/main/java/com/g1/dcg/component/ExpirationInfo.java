package com.g1.dcg.component;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
    // Set by check.
    private boolean okay = true;

    private static final Comparator<ExpirationInfo> ORDER = Comparator
            .comparing(ExpirationInfo::getDate, Comparator.nullsLast(Comparator.<Date>naturalOrder()))
            .thenComparing(ExpirationInfo::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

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
     * Checks this info and its parts against the given number of days (or this info's warning
     * period when longer): a date already past or within that many days is not okay.
     */
    public void check(int daysToExpire) {
        okay = true;
        if (date != null) {
            long left = date.getTime() - System.currentTimeMillis();
            if (left < 0) {
                okay = false;
                if (expirationInfo == null) expirationInfo = "Expired on " + date;
            } else if (left < TimeUnit.DAYS.toMillis(Math.max(daysToExpire, warningPeriod))) {
                okay = false;
                if (expirationInfo == null) expirationInfo = "Expires on " + date;
            }
        }
        for (ExpirationInfo info : expirationInfos) {
            info.check(daysToExpire);
        }
    }

    /**
     * Returns this info without the entries that passed the check, or null when none is left.
     */
    public ExpirationInfo removeOkay() {
        expirationInfos.removeIf(info -> info.removeOkay() == null);
        return okay && expirationInfos.isEmpty() ? null : this;
    }

    /** Earliest date first (undated last), then by name. */
    @Override
    public int compareTo(ExpirationInfo other) {
        return ORDER.compare(this, other);
    }
}
