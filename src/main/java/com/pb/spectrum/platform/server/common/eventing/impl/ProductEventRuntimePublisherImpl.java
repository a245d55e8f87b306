/*
 * Keeps listeners in a map from event class to a copy-on-write list, and dispatches by testing the
 * event against every key. Registration and removal may run while events fire; a loop already
 * under way sees the list as it was when it began.
 */
package com.pb.spectrum.platform.server.common.eventing.impl;

import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's one event dispatcher: synchronous and in-process. An event reaches, on the firing
 * thread, every listener registered for its class or one of its supertypes.
 */
public class ProductEventRuntimePublisherImpl implements ProductEventRuntimePublisher, ProductEventManager {

    private final Map<Class<? extends Event>, List<EventListener<?>>> listeners = new ConcurrentHashMap<>();

    @Override
    public void registerListener(EventListener<?> listener, Class<? extends Event> eventType) {
        // computeIfAbsent creates each list once even under concurrent registration; a listener
        // registered twice gets each event twice.
        listeners.computeIfAbsent(eventType, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void unregisterListener(EventListener<?> listener, Class<? extends Event> eventType) {
        List<EventListener<?>> registered = listeners.get(eventType);
        if (registered != null) {
            // Removes one occurrence; an emptied list stays in the map.
            registered.remove(listener);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void fireEvent(Event event) {
        for (Map.Entry<Class<? extends Event>, List<EventListener<?>>> entry : listeners.entrySet()) {
            // A listener registered under both Event and a subclass gets such an event twice; a
            // listener that throws stops the ones after it.
            if (entry.getKey().isInstance(event)) {
                for (EventListener listener : entry.getValue()) {
                    listener.handleEvent(event);
                }
            }
        }
    }
}
