/*
 * Holds one scheduled task read from XML by JAXB: field access binds each element to the field of
 * the same name, and the getters return those values unchanged. A field the XML leaves out keeps
 * its default: type PROCESS, a null start and a repeat of 0.
 */
package com.pb.spectrum.platform.server.common.scheduling.impl;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** A task authored as XML in {@code app/conf/tasks}. */
@XmlRootElement(name = "task")
@XmlAccessorType(XmlAccessType.FIELD)
public class GeneralTaskImpl implements GeneralTask {
    private String name;
    /**
     * This default stays when the XML has no type element, because JAXB sets only the fields it
     * finds.
     */
    private RunnableType type = RunnableType.PROCESS;
    private String runnableName;
    private Date start;
    /**
     * A repeat of 0 when absent, which SchedulerManagerImpl takes as a single run.
     */
    private long repeatSeconds;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public RunnableType getType() {
        return type;
    }

    @Override
    public String getRunnableName() {
        return runnableName;
    }

    @Override
    public Date getStart() {
        return start;
    }

    @Override
    public long getRepeatSeconds() {
        return repeatSeconds;
    }
}
