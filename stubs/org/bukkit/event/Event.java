// Stand-in for Bukkit's Event, whose field `name` ReceiverThread sets by reflection.
package org.bukkit.event;

public abstract class Event {
    private String name;
    private final boolean async;

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return name == null ? getClass().getSimpleName() : name;
    }

    public final boolean isAsynchronous() {
        return async;
    }
}
