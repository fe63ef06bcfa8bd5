/* Stand-in for Paper's API: something that happened on the server, handed to listeners. */
package org.bukkit.event;

public abstract class Event {

    /** Whether a part of an event is allowed, denied or left to the server. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
