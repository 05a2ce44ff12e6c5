// Stand-in for NeoForge's NeoForge class (the real one is not served by a reachable registry).
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {

    /** The game bus: commands and server lifecycle events are posted here. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {}
}
