/* Stand-in for Paper's API: marks a listener method that receives the event type of its parameter. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the method is skipped for an event an earlier listener cancelled. */
    boolean ignoreCancelled() default false;
}
