package com.quaronix.sync.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server blacklist: file-name keywords kept in config/nexussync-blacklist.json and sent to
 * clients with the mod list.
 */
public final class BlacklistManager {

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private BlacklistManager() {}

    /**
     * A file without the "blacklist" key gives a null list here, which loadOrGenerate turns into
     * an empty Config.
     */
    public record Config(List<String> blacklist) {}

    /**
     * Reads the blacklist, writing an empty one when the file is absent. A malformed file gives an
     * empty Config and is left as it is.
     */
    public static Config loadOrGenerate(Path gameDir) {
        Path file = gameDir.resolve("config").resolve("nexussync-blacklist.json");
        Config empty = new Config(List.of());
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(empty), StandardCharsets.UTF_8);
                return empty;
            }
            Config read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Config.class);
            // Gson returns null for an empty file and leaves the list null when the key is absent;
            // both count as an empty blacklist.
            if (read == null || read.blacklist() == null) return empty;
            // The copy is unmodifiable, and List.copyOf throws on a null element, so ["xray",
            // null] lands in the catch and gives an empty Config.
            return new Config(List.copyOf(read.blacklist()));
        } catch (Exception e) {
            LOG.warn("[NexusSync] Could not read {}: {}", file.getFileName(), e.toString());
            return empty;
        }
    }
}
