// Stand-in for NeoForge's Dist (the real one is not served by a reachable registry).
package net.neoforged.api.distmarker;

/**
 * Unlike NeoForge's Dist, this has no isClient or isDedicatedServer method.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
