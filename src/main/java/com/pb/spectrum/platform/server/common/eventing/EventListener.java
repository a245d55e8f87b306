/*
 * A callback that the publisher calls for each matching event.
 */
package com.pb.spectrum.platform.server.common.eventing;

public interface EventListener<E extends Event> {

    void handleEvent(E event);
}
