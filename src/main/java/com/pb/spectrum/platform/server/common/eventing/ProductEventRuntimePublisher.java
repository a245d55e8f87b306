package com.pb.spectrum.platform.server.common.eventing;

/** Dispatches runtime events to the listeners registered for their class. */
public interface ProductEventRuntimePublisher {

    void registerListener(EventListener<?> listener, Class<? extends Event> eventType);

    void unregisterListener(EventListener<?> listener, Class<? extends Event> eventType);

    void fireEvent(Event event);
}
