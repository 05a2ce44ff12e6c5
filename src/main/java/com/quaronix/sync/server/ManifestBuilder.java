/*
 * Turns ModEntry records into a pretty-printed JSON manifest and writes it to
 * config/nexussync-manifest.json under the game directory. Each entry becomes an ordered map, and
 * the list is wrapped in a root holding version, mod_count and mods; write failures are logged,
 * not thrown.
 */
package com.quaronix.sync.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quaronix.sync.common.ModEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Builds and writes the nexussync-manifest.json file on the server.
 */
public final class ManifestBuilder {

    /**
     * With HTML escaping off, characters such as & and = in URLs are written literally instead of
     * as Unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();

    private ManifestBuilder() {}

    /**
     * Writes config/nexussync-manifest.json from the given entries.
     */
    public static void writeManifestFile(Path gameDir, List<ModEntry> entries) {
        List<Map<String, Object>> mods = new ArrayList<>();

        for (ModEntry e : entries) {
            // Insertion order fixes the key order in the written JSON.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fileName", e.fileName());
            m.put("sha1", e.sha1());
            m.put("murmur2", e.murmur2());
            m.put("size", e.fileSize());
            m.put("source", e.source());
            // Null url and pageUrl become empty strings, and a null displayName falls back to
            // fileName.
            m.put("url", e.url() != null ? e.url() : "");
            m.put("autoResolved", e.autoResolved());
            m.put("optional", e.optional());
            m.put("pageUrl", e.pageUrl() != null ? e.pageUrl() : "");
            m.put("displayName", e.displayName() != null ? e.displayName() : e.fileName());
            mods.add(m);
        }

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("version", 1);
        // Equals the number of entries, so three entries give a mod_count of 3.
        root.put("mod_count", entries.size());
        root.put("mods", mods);

        try {
            Path out = gameDir.resolve("config").resolve("nexussync-manifest.json");
            // Creates config when it is missing; writeString then replaces any existing manifest.
            Files.createDirectories(out.getParent());
            Files.writeString(out, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LoggerFactory.getLogger("NexusSync").error("[NexusSync] Could not write manifest file: {}", ex.toString());
        }
    }
}
