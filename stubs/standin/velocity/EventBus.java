/* Stand-in for Velocity's API: the stand-in proxy's event bus, calling @Subscribe methods in PostOrder. */
package standin.velocity;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class EventBus {

    private record Handler(Object listener, Method method, PostOrder order) {
    }

    /** Kept sorted by order; handlers of equal order keep their registration order. */
    private final List<Handler> handlers = new ArrayList<>();

    /** Adds every public one-parameter method of the listener that carries @Subscribe. */
    void register(Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, subscribe.order()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::order));
    }

    /** Calls each handler whose parameter type accepts the event, and returns the event. */
    <E> E fire(E event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("listener " + handler.method() + " failed", e);
            }
        }
        return event;
    }
}
