package com.pb.spectrum.api.event;

import com.pb.spectrum.platform.server.common.eventing.Event;

/**
 * Product event manager offered to CAR beans as {@code Platform.ProductEventManager}.
 */
public interface ProductEventManager {
    void fireEvent(Event event);
}
