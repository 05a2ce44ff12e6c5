// Stand-in for NeoForge's IEventBus (the real one is not served by a reachable registry).
package net.neoforged.bus.api;

/**
 * Unlike NeoForge's bus interface, this has no addListener methods.
 */
public interface IEventBus {

    /** Registers the object's @SubscribeEvent methods. */
    void register(Object target);

    void unregister(Object target);

    /** Calls each registered method whose parameter type takes the event. */
    <T> T post(T event);
}
