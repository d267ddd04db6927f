// Stand-in for Fabric API's Event (host stand-in, stubs/): listeners in registration order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    /** Called by the host where the game fires the event. */
    public void fire(Consumer<T> call) { listeners.forEach(call); }
}
