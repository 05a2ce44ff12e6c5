/*
 * Keeps a persistent map from a jar's SHA-1 to its server-support verdict in
 * config/nexussync-side-cache.txt under the game directory. load reads the file into memory, get
 * and put work on lowercase hashes, and save rewrites the whole file from the map. Hashes are
 * always normalised to lowercase.
 */
package com.quaronix.sync.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Cache local des décisions de sidedness (sha1 -> ServerSupport).
 *
 * Évite de rappeler l'API Modrinth au démarrage lorsque tous les mods
 * ont déjà pu être classifiés auparavant. L'administrateur peut
 * supprimer le fichier pour forcer une nouvelle vérification complète.
 */
public final class SideCache {

    private final Map<String, ModrinthBulkResolver.ServerSupport> map = new LinkedHashMap<>();
    /**
     * Set only by load, which is the sole way to build an instance, so save always has a target.
     */
    private Path file;

    private SideCache() {}

    /**
     * Parses sha=VALUE lines and skips blanks and # comments. A read failure yields an empty
     * cache, so every mod is sent to the resolver again.
     */
    public static SideCache load() {
        SideCache c = new SideCache();
        c.file = FMLPaths.GAMEDIR.get().resolve("config").resolve("nexussync-side-cache.txt");
        try {
            if (Files.exists(c.file)) {
                for (String line : Files.readAllLines(c.file)) {
                    String t = line.trim();
                    if (t.isEmpty() || t.startsWith("#")) continue;
                    int eq = t.indexOf('=');
                    // Rejects lines with no '=' or with nothing before it.
                    if (eq <= 0) continue;
                    String sha = t.substring(0, eq).trim().toLowerCase();
                    String val = t.substring(eq + 1).trim();
                    try {
                        // A value that is not an enum constant name is skipped, which drops that
                        // line's hash.
                        c.map.put(sha, ModrinthBulkResolver.ServerSupport.valueOf(val));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (Exception ignored) {}
        return c;
    }

    public ModrinthBulkResolver.ServerSupport get(String sha) {
        return map.get(sha == null ? null : sha.toLowerCase());
    }

    public void put(String sha, ModrinthBulkResolver.ServerSupport s) {
        if (sha == null || s == null) return;
        // UNKNOWN is never stored, so a mod the service could not classify is retried on every
        // load.
        if (s == ModrinthBulkResolver.ServerSupport.UNKNOWN) return;
        map.put(sha.toLowerCase(), s);
    }

    /**
     * Writes a header followed by the map in insertion order, with loaded entries first and then
     * new ones. Errors are swallowed, which leaves the previous file in place.
     */
    public void save() {
        try {
            Files.createDirectories(file.getParent());
            StringBuilder sb = new StringBuilder();
            sb.append("# Cache NexusSync : sha1=SUPPORTED|UNSUPPORTED (côté serveur d'après Modrinth).\n");
            sb.append("# Supprime ce fichier pour forcer une nouvelle vérification de tous les mods.\n");
            for (Map.Entry<String, ModrinthBulkResolver.ServerSupport> e : map.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue().name()).append('\n');
            }
            Files.writeString(file, sb.toString());
        } catch (Exception ignored) {}
    }
}
