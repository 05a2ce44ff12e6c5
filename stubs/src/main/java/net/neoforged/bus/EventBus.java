// Stand-in for NeoForge's event bus implementation (the real one is not served by a reachable registry).
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        listeners.add(target);
    }

    @Override
    public void unregister(Object target) {
        listeners.remove(target);
    }

    /**
     * Unlike NeoForge's bus, this ignores priorities and cancellation and looks up listener
     * methods by reflection on every post.
     */
    @Override
    public <T> T post(T event) {
        for (Object listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return event;
    }
}
