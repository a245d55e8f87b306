package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** One version of a process flow: its name, its activities, the transitions between them and the notifications sent when it ends. */
@XmlRootElement(name = "processFlow")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessFlowVersionDefinition {

    private String name;
    private List<Activity> activities = new ArrayList<>();
    private List<Transition> transitions = new ArrayList<>();
    private List<DataflowVersionDefinition.Notification> notifications = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public List<Transition> getTransitions() {
        return transitions;
    }

    public List<DataflowVersionDefinition.Notification> getNotifications() {
        return notifications;
    }

    /** A step of the flow, by label: the registered activity of that name and type, or (type Dataflow) the exposed dataflow of that name. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Activity {
        private String label;
        private String type = "Dataflow";
        private String name;

        Activity() {
        }

        public Activity(String label, String type, String name) {
            this.label = label;
            this.type = type;
            this.name = name;
        }

        public String getLabel() {
            return label;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /** The activity labelled {@code to} runs after the one labelled {@code from}. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Transition {
        private String from;
        private String to;

        Transition() {
        }

        public Transition(String from, String to) {
            this.from = from;
            this.to = to;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }
    }
}
