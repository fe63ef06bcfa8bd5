/* Stand-in for Velocity's API: marks a listener method that receives the event it takes. */
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    /** When this method runs among the event's listeners. */
    PostOrder order() default PostOrder.NORMAL;
}
