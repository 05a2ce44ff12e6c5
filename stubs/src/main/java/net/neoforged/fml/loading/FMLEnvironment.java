// Stand-in for NeoForge's FMLEnvironment (the real one is not served by a reachable registry).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/**
 * In NeoForge, dist is final and the loader sets it itself.
 */
public final class FMLEnvironment {

    /** Set by the launcher (standin.Launcher) before any mod is constructed. */
    public static Dist dist;

    private FMLEnvironment() {}
}
