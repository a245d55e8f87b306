package com.pb.spectrum.platform.server.config.api.dataflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** One version of a dataflow: its name, its stages, the channels between them and the notifications sent when it ends. */
@XmlRootElement(name = "dataflow")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowVersionDefinition {

    private String name;
    private List<DataflowStageDefinition> stages = new ArrayList<>();
    private List<Notification> notifications = new ArrayList<>();
    private List<Channel> channels = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DataflowStageDefinition> getStages() {
        return stages;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    /** Rows written to an output port of one stage go to an input port of another (stages named by label). */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Channel {
        private String from;
        private int fromPort;
        private String to;
        private int toPort;

        Channel() {
        }

        public Channel(String from, int fromPort, String to, int toPort) {
            this.from = from;
            this.fromPort = fromPort;
            this.to = to;
            this.toPort = toPort;
        }

        public String getFrom() {
            return from;
        }

        public int getFromPort() {
            return fromPort;
        }

        public String getTo() {
            return to;
        }

        public int getToPort() {
            return toPort;
        }
    }

    /** A notification of the dataflow's end: mailed to its addresses when the end is one of its conditions. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Notification {
        /** End statuses (succeeded, failed, cancelled) it is sent on; none: every end. */
        @XmlElement(name = "condition")
        private List<String> conditions = new ArrayList<>();
        @XmlElement(name = "address")
        private List<String> addresses = new ArrayList<>();

        public List<String> getConditions() {
            return conditions;
        }

        public List<String> getAddresses() {
            return addresses;
        }
    }
}
