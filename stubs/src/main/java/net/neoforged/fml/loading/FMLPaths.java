// Stand-in for NeoForge's FMLPaths (the real one is not served by a reachable registry).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * NeoForge also has MODSDIR, CONFIGDIR and FMLCONFIG.
     */
    GAMEDIR;

    private Path path = Path.of("").toAbsolutePath();

    public Path get() {
        return path;
    }

    /** Points the game folder at the given one; the working folder until then. */
    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
    }
}
