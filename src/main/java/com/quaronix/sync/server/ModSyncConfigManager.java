/*
 * Builds the list of mod jars the server sends to clients and keeps one JSON config under
 * mods/nexussync in step with the jars on disk. The entry point creates folders and copies legacy
 * modsync files. It then checks the enabled flag and merges config.json (or legacy modsync.json)
 * with legacy serveronly.json into one map keyed by lower-cased file name. Next it scans mods/ and
 * nexussync/optional for jars, hashes them and fills missing URLs through ModrinthBulkResolver.
 * Main-folder jars are sorted into mandatory or server-only, config.json is rewritten by category
 * unless it failed to load, and only entries that sync to clients are returned. All state lives in
 * locals passed between static methods, and the config map must be loaded before both scans
 * because they read its url, pageUrl, displayName and syncToClients.
 */
package com.quaronix.sync.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quaronix.sync.common.HashUtil;
import com.quaronix.sync.common.ModEntry;
import com.quaronix.sync.common.Murmur2;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModSyncConfigManager {
    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * One mod's settings as read from the config; an empty url means none was given, and
     * syncToClients false files the mod under server_only_mods and keeps it out of the returned
     * manifest.
     */
    public record ModConfigInfo(String url, String pageUrl, String displayName, boolean syncToClients) {}
    private ModSyncConfigManager() {}

    /**
     * Returns the manifest for clients, or an empty list when the config has enabled set to false;
     * in that case nothing is scanned and config.json is not rewritten, so the false flag stays.
     */
    public static List<ModEntry> processAndSync(Path gameDir) {
        Path nexusSyncDir = gameDir.resolve("mods").resolve("nexussync");
        Path configFile = nexusSyncDir.resolve("config.json");
        Path legacyConfig = gameDir.resolve("mods").resolve("modsync").resolve("modsync.json");
        Path legacyServerOnly = gameDir.resolve("mods").resolve("modsync").resolve("serveronly.json");
        Path optionalDir = nexusSyncDir.resolve("optional");

        try {
            // Failures are ignored here; a missing optional folder later scans as empty, and a
            // missing nexussync folder makes the save log an error.
            Files.createDirectories(nexusSyncDir);
            Files.createDirectories(optionalDir);
        } catch (Exception ignored) {}

        // Migration runs before the enabled check, so a legacy modsync.json copied to config.json
        // has its enabled flag honoured on the same run.
        migrateLegacyModsyncDir(gameDir.resolve("mods").resolve("modsync"), nexusSyncDir);

        Path modsDir = gameDir.resolve("mods");

        if (!isNexusSyncGlobalEnabled(configFile)) {
            LOG.info("[NexusSync] Синхронизация выключена на сервере (enabled: false в config.json).");
            return List.of();
        }

        // Taken after migration, so a config copied from modsync.json counts as existing and the
        // Modrinth server-support lookup is skipped.
        boolean wasNewFile = !Files.exists(configFile);
        // Filled by loadUnifiedConfigMap with each file whose read or JSON parse failed; later
        // steps use it to avoid overwriting or deleting that file.
        Set<Path> unreadable = new HashSet<>();
        Map<String, ModConfigInfo> configMap = loadUnifiedConfigMap(configFile, legacyConfig, legacyServerOnly, unreadable);

        ScanResult mainResult = scanMainModsFolder(modsDir, configMap, wasNewFile);
        List<ModEntry> optionalMods = scanOptionalFolder(optionalDir, configMap);

        List<ModEntry> mandatory = mainResult.mandatoryMods;
        List<ModEntry> serverOnly = mainResult.serverMods;

        // The config is rewritten on every run, so hand edits survive only through configMap; keys
        // the parser does not read are dropped and "enabled" is always written back as true. A
        // config.json that could not be read is left as it is, so its hand edits are not lost.
        if (!unreadable.contains(configFile)) saveCategorizedJsonFile(configFile, mandatory, optionalMods, serverOnly, configMap);

        // serveronly.json has already been merged into configMap and saved into server_only_mods,
        // so it is deleted only after that save attempt, and kept when it could not be read.
        if (Files.exists(legacyServerOnly) && !unreadable.contains(legacyServerOnly)) {
            // A failed delete is ignored; the file is merged again next run, which gives the same
            // result.
            try { Files.deleteIfExists(legacyServerOnly); } catch (Exception ignored) {}
        }

        // A mod with no config entry is sent by default; a config entry with syncToClients false
        // keeps it out of the manifest.
        List<ModEntry> manifest = new ArrayList<>();
        for (ModEntry mod : mandatory) {
            ModConfigInfo info = configMap.get(mod.fileName().toLowerCase());
            if (info != null ? info.syncToClients() : true) manifest.add(mod);
            else LOG.info("[NexusSync] Серверный мод {} пропущен при отправке клиентам (syncToClients: false)", mod.fileName());
        }
        for (ModEntry mod : optionalMods) {
            ModConfigInfo info = configMap.get(mod.fileName().toLowerCase());
            if (info != null ? info.syncToClients() : true) manifest.add(mod);
            else LOG.info("[NexusSync] Опциональный мод {} пропущен при отправке клиентам (syncToClients: false)", mod.fileName());
        }
        // URLs here already combine config values with Modrinth results, so a blank one means
        // neither source had a link; these entries still stay in the returned manifest.
        List<String> missingUrls = manifest.stream()
                .filter(m -> m.url().isBlank())
                .map(ModEntry::fileName)
                .toList();
        if (!missingUrls.isEmpty()) {
            LOG.warn("[NexusSync] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            LOG.warn("[NexusSync] ВНИМАНИЕ (Создателю): Для {} модов не найдены ссылки на скачивание!", missingUrls.size());
            LOG.warn("[NexusSync] Укажите ссылки в едином файле конфигурации:");
            LOG.warn("[NexusSync]   -> {}", configFile.toAbsolutePath());
            for (String name : missingUrls) {
                LOG.warn("[NexusSync]      • {}", name);
            }
            LOG.warn("[NexusSync] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        }

        // The optional count covers every scanned optional jar, including any held back by
        // syncToClients false.
        LOG.info("[NexusSync] Сформирован манифест: Обязательных: {}, Опциональных: {}, Серверных: {}", mandatory.size(), optionalMods.size(), serverOnly.size());
        return manifest;
    }

    /**
     * The regex takes the first "enabled": true or false anywhere in the raw text, including
     * inside nested objects, without parsing the JSON; an unreadable file or no match counts as
     * enabled.
     */
    private static boolean isNexusSyncGlobalEnabled(Path configFile) {
        if (!Files.exists(configFile)) return true; // Если файла нет, он будет создан с enabled: true
        try {
            String json = Files.readString(configFile, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"enabled\"\\s*:\\s*(true|false)").matcher(json);
            if (m.find()) return Boolean.parseBoolean(m.group(1));
        } catch (Exception ignored) {}
        return true; // По умолчанию включено
    }

    /**
     * Main-folder jars split into those sent to clients and those kept on the server.
     */
    private record ScanResult(List<ModEntry> mandatoryMods, List<ModEntry> serverMods) {}

    /**
     * Works in two passes: the first hashes every jar and collects SHA-1s, then a single bulk
     * lookup fills URLs for all of them before each entry is rebuilt and sorted.
     */
    private static ScanResult scanMainModsFolder(Path modsDir, Map<String, ModConfigInfo> configMap, boolean wasNewFile) {
        List<ModEntry> scanned = new ArrayList<>();
        List<String> sha1List = new ArrayList<>();
        // A missing mods folder gives empty lists and no Modrinth query.
        if (!Files.isDirectory(modsDir)) return new ScanResult(List.of(), List.of());
        // The glob is not recursive, so jars in nexussync/optional are never picked up here.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : stream) {
                String filename = jar.getFileName().toString();
                String lowerName = filename.toLowerCase();
                // Throwable is caught so one bad jar is logged and skipped; its SHA-1 is added
                // only once hashing and sizing both succeed.
                try {
                    String sha1 = HashUtil.sha1(jar);
                    long murmur = Murmur2.hash(jar);
                    long size = Files.size(jar);
                    sha1List.add(sha1);
                    // Without a config entry the jar gets no URL, its file name as display name
                    // and sync on.
                    ModConfigInfo info = configMap.getOrDefault(lowerName, new ModConfigInfo("", "", filename, true));
                    // A first-pass entry only; its type and URL are replaced in the second pass.
                    scanned.add(new ModEntry(filename, sha1, size, murmur, info.url.isBlank() ? "UNKNOWN" : "MANUAL", info.url, false, false, info.pageUrl, info.displayName));
                } catch (Throwable e) { LOG.warn("[NexusSync] Ошибка сканирования {}: {}", filename, e.toString()); }
            }
        } catch (Exception e) { LOG.warn("[NexusSync] Ошибка чтения папки mods/: {}", e.toString()); }

        Map<String, String> resolvedUrls = ModrinthBulkResolver.resolveDownloadUrlsBulk(sha1List);
        // Серверная поддержка запрашивается только при первом создании конфига
        Map<String, ModrinthBulkResolver.ServerSupport> resolvedServerSupport = wasNewFile ? ModrinthBulkResolver.resolve(sha1List) : Map.of();

        List<ModEntry> mandatory = new ArrayList<>();
        List<ModEntry> server = new ArrayList<>();

        for (ModEntry mod : scanned) {
            String nameLower = mod.fileName().toLowerCase();
            String sha1Lower = mod.sha1().toLowerCase();
            String url = mod.url();
            // A URL from the config always wins; the bulk result, keyed by lower-case SHA-1, only
            // fills a blank one.
            if (url.isBlank() && resolvedUrls.containsKey(sha1Lower)) url = resolvedUrls.get(sha1Lower);

            boolean isServerOnly = false;
            // Plain substring tests on the lower-cased file name, so any file whose name contains
            // one of these words anywhere counts as server-only.
            if (nameLower.contains("servercore") || nameLower.contains("antixray") || nameLower.contains("coreprotect") || nameLower.contains("crashexploitfixer") || nameLower.contains("nomobfarm") || nameLower.contains("spark") || nameLower.contains("disable-dimensions") || nameLower.contains("epic-terrain") || nameLower.contains("fuck-sable") || nameLower.contains("geophilic")) isServerOnly = true;
            // After the first run this map is empty, get returns null and only the name test above
            // applies.
            if (resolvedServerSupport.get(sha1Lower) == ModrinthBulkResolver.ServerSupport.SERVER_ONLY) isServerOnly = true;

            // Явная настройка в конфиге важнее эвристик
            ModConfigInfo info = configMap.get(nameLower);
            // The saved config records a category for every main jar, so after one run each of
            // those jars takes its category from the config, and only jars added later still go
            // through the checks above.
            if (info != null) isServerOnly = !info.syncToClients();

            // Type rule: blank URL gives UNKNOWN, a URL containing "modrinth" gives MODRINTH, any
            // other gives MANUAL; the boolean after the URL is true when a URL is known, and the
            // next one is false here but true in the optional scan.
            ModEntry finalMod = new ModEntry(mod.fileName(), mod.sha1(), mod.fileSize(), mod.murmur2(), url.isBlank() ? "UNKNOWN" : (url.contains("modrinth") ? "MODRINTH" : "MANUAL"), url, !url.isBlank(), false, mod.pageUrl(), mod.displayName());
            if (isServerOnly) server.add(finalMod); else mandatory.add(finalMod);
        }
        return new ScanResult(mandatory, server);
    }

    /**
     * Same two passes as the main scan, but nothing is sorted out here: every readable jar is
     * returned, and syncToClients is applied later by the caller.
     */
    private static List<ModEntry> scanOptionalFolder(Path optionalDir, Map<String, ModConfigInfo> configMap) {
        List<ModEntry> scanned = new ArrayList<>();
        List<String> sha1List = new ArrayList<>();
        if (!Files.isDirectory(optionalDir)) return scanned;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(optionalDir, "*.jar")) {
            for (Path jar : stream) {
                String filename = jar.getFileName().toString();
                String lowerName = filename.toLowerCase();
                try {
                    String sha1 = HashUtil.sha1(jar);
                    long murmur = Murmur2.hash(jar);
                    long size = Files.size(jar);
                    sha1List.add(sha1);
                    ModConfigInfo info = configMap.getOrDefault(lowerName, new ModConfigInfo("", "", filename, true));
                    scanned.add(new ModEntry(filename, sha1, size, murmur, info.url.isBlank() ? "UNKNOWN" : "MANUAL", info.url, false, true, info.pageUrl, info.displayName));
                } catch (Throwable e) { LOG.warn("[NexusSync] Ошибка сканирования опционального мода {}: {}", filename, e.toString()); }
            }
        } catch (Exception e) { LOG.warn("[NexusSync] Ошибка чтения папки nexussync/optional/: {}", e.toString()); }

        // Only download URLs are looked up for optional jars; server support is never queried for
        // them.
        Map<String, String> resolved = ModrinthBulkResolver.resolveDownloadUrlsBulk(sha1List);
        List<ModEntry> optionalList = new ArrayList<>();
        for (ModEntry mod : scanned) {
            String sha1Lower = mod.sha1().toLowerCase();
            String url = mod.url();
            if (url.isBlank() && resolved.containsKey(sha1Lower)) url = resolved.get(sha1Lower);
            optionalList.add(new ModEntry(mod.fileName(), mod.sha1(), mod.fileSize(), mod.murmur2(), url.isBlank() ? "UNKNOWN" : (url.contains("modrinth") ? "MODRINTH" : "MANUAL"), url, !url.isBlank(), true, mod.pageUrl(), mod.displayName()));
        }
        return optionalList;
    }

    /**
     * Copies, never moves or deletes, legacy files, and skips any target that already exists, so
     * repeated runs change nothing once migration is done.
     */
    private static void migrateLegacyModsyncDir(Path legacyDir, Path nexusSyncDir) {
        if (!Files.isDirectory(legacyDir)) return;
        try {
            Path oldCfg = legacyDir.resolve("modsync.json");
            Path newCfg = nexusSyncDir.resolve("config.json");
            // An existing config.json is never overwritten by the legacy file.
            if (Files.exists(oldCfg) && !Files.exists(newCfg)) {
                Files.copy(oldCfg, newCfg);
                LOG.info("[NexusSync] Автомиграция конфигурации modsync.json -> nexussync/config.json");
            }
            Path legacyOptional = legacyDir.resolve("optional");
            Path newOptional = nexusSyncDir.resolve("optional");
            if (Files.isDirectory(legacyOptional)) {
                Files.createDirectories(newOptional);
                // Only *.jar files are copied from the legacy optional folder.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(legacyOptional, "*.jar")) {
                    for (Path jar : stream) {
                        Path target = newOptional.resolve(jar.getFileName());
                        if (!Files.exists(target)) Files.copy(jar, target);
                    }
                }
            }
        } catch (Exception e) { LOG.warn("[NexusSync] Ошибка автомиграции legacy директории modsync: {}", e.toString()); }
    }

    /**
     * Reads at most one main config, config.json before legacy modsync.json, then forces sync off
     * for every name in serveronly.json. Example: config has "a.jar" with sync true and
     * serveronly.json lists "A.jar"; key "a.jar" keeps its url, pageUrl and displayName but ends
     * with sync false.
     */
    private static Map<String, ModConfigInfo> loadUnifiedConfigMap(Path configFile, Path legacyConfig, Path legacyServerOnly, Set<Path> unreadable) {
        Map<String, ModConfigInfo> configMap = new HashMap<>();
        Path fileToRead = Files.exists(configFile) ? configFile : (Files.exists(legacyConfig) ? legacyConfig : null);
        if (fileToRead != null) {
            try {
                String json = Files.readString(fileToRead, StandardCharsets.UTF_8);
                parseUnifiedJsonToMap(json, configMap);
            } catch (Exception e) { unreadable.add(fileToRead); LOG.error("[NexusSync] Ошибка чтения {}: {}", fileToRead.getFileName(), e.toString()); }
        }
        if (Files.exists(legacyServerOnly)) {
            try {
                String json = Files.readString(legacyServerOnly, StandardCharsets.UTF_8);
                Type type = new TypeToken<List<String>>(){}.getType();
                // An empty file parses to null and is skipped without being marked unreadable, so
                // it is still deleted afterwards.
                List<String> oldList = GSON.fromJson(json, type);
                if (oldList != null) {
                    for (String name : oldList) {
                        // Null array elements are skipped instead of failing the whole file.
                        if (name == null) continue;
                        String key = name.toLowerCase();
                        ModConfigInfo existing = configMap.get(key);
                        if (existing != null) {
                            configMap.put(key, new ModConfigInfo(existing.url, existing.pageUrl, existing.displayName, false));
                        } else {
                            configMap.put(key, new ModConfigInfo("", "", name, false));
                        }
                    }
                }
            } catch (Exception e) { unreadable.add(legacyServerOnly); LOG.error("[NexusSync] Ошибка чтения {}: {}", legacyServerOnly.getFileName(), e.toString()); }
        }
        return configMap;
    }

    /**
     * Later sections overwrite earlier ones for the same lower-cased key, so "mods" wins over the
     * rest; a key in both mandatory_mods and server_only_mods with no syncToClients ends with sync
     * false.
     */
    private static void parseUnifiedJsonToMap(String json, Map<String, ModConfigInfo> configMap) {
        // A syntax error is thrown to the caller, which marks the file as unreadable.
        JsonObject root = GSON.fromJson(json, JsonObject.class);
        // Empty text parses to null and leaves the map empty.
        if (root == null) return;
        if (root.has("mandatory_mods") && root.get("mandatory_mods").isJsonObject()) parseModCategoryObj(root.getAsJsonObject("mandatory_mods"), configMap, true);
        if (root.has("optional_mods") && root.get("optional_mods").isJsonObject()) parseModCategoryObj(root.getAsJsonObject("optional_mods"), configMap, true);
        if (root.has("server_only_mods") && root.get("server_only_mods").isJsonObject()) parseModCategoryObj(root.getAsJsonObject("server_only_mods"), configMap, false);
        if (root.has("mods") && root.get("mods").isJsonObject()) parseModCategoryObj(root.getAsJsonObject("mods"), configMap, true);
    }

    /**
     * Each entry has its own try, so a malformed entry is dropped silently while the others still
     * load, and the file is not marked unreadable.
     */
    private static void parseModCategoryObj(JsonObject modsObj, Map<String, ModConfigInfo> configMap, boolean defaultSync) {
        for (String key : modsObj.keySet()) {
            try {
                var modObj = modsObj.getAsJsonObject(key);
                String url = modObj.has("url") ? modObj.get("url").getAsString() : "";
                String pageUrl = modObj.has("pageUrl") ? modObj.get("pageUrl").getAsString() : "";
                // Without displayName the key is used with its original case.
                String dn = modObj.has("displayName") ? modObj.get("displayName").getAsString() : key;
                boolean sync = modObj.has("syncToClients") ? modObj.get("syncToClients").getAsBoolean() : defaultSync;
                // Lower-casing the key lets lookups by lower-cased file name match whatever case
                // the file uses.
                configMap.put(key.toLowerCase(), new ModConfigInfo(url, pageUrl, dn, sync));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Writes only jars found on disk this run, so entries for removed jars vanish from the file; a
     * config value beats the scanned one, so a jar already listed with an empty url is saved with
     * an empty url even when Modrinth resolved one, while a jar with no entry is saved with the
     * resolved URL.
     */
    private static void saveCategorizedJsonFile(Path configFile, List<ModEntry> mandatory, List<ModEntry> optional, List<ModEntry> server, Map<String, ModConfigInfo> configMap) {
        try {
            Map<String, Object> root = new HashMap<>();
            root.put("version", 1);
            root.put("enabled", true);

            Map<String, Object> mandMap = new HashMap<>();
            Map<String, Object> optMap = new HashMap<>();
            Map<String, Object> servMap = new HashMap<>();

            // A mandatory jar whose config entry has syncToClients false is filed under
            // server_only_mods.
            for (ModEntry m : mandatory) {
                String f = m.fileName();
                ModConfigInfo info = configMap.get(f.toLowerCase());
                boolean sync = info != null ? info.syncToClients() : true;
                if (sync) {
                    Map<String, Object> mod = new HashMap<>();
                    mod.put("url", info != null ? info.url : m.url());
                    mod.put("pageUrl", info != null ? info.pageUrl : m.pageUrl());
                    mod.put("displayName", info != null ? info.displayName : m.displayName());
                    mod.put("syncToClients", true);
                    mandMap.put(f, mod);
                } else {
                    Map<String, Object> mod = new HashMap<>();
                    mod.put("url", info != null ? info.url : m.url());
                    mod.put("pageUrl", info != null ? info.pageUrl : m.pageUrl());
                    mod.put("displayName", info != null ? info.displayName : m.displayName());
                    mod.put("syncToClients", false);
                    servMap.put(f, mod);
                }
            }

            // An optional jar set to syncToClients false moves under server_only_mods; the next
            // load keeps sync false, and because the jar is still in the optional folder it is
            // still scanned as optional.
            for (ModEntry m : optional) {
                String f = m.fileName();
                ModConfigInfo info = configMap.get(f.toLowerCase());
                boolean sync = info != null ? info.syncToClients() : true;
                if (sync) {
                    Map<String, Object> mod = new HashMap<>();
                    mod.put("url", info != null ? info.url : m.url());
                    mod.put("pageUrl", info != null ? info.pageUrl : m.pageUrl());
                    mod.put("displayName", info != null ? info.displayName : m.displayName());
                    mod.put("syncToClients", true);
                    optMap.put(f, mod);
                } else {
                    Map<String, Object> mod = new HashMap<>();
                    mod.put("url", info != null ? info.url : m.url());
                    mod.put("pageUrl", info != null ? info.pageUrl : m.pageUrl());
                    mod.put("displayName", info != null ? info.displayName : m.displayName());
                    mod.put("syncToClients", false);
                    servMap.put(f, mod);
                }
            }

            // Server-only jars are always written with syncToClients false, whatever the name
            // checks or Modrinth decided, so that choice becomes a config entry.
            for (ModEntry m : server) {
                String f = m.fileName();
                ModConfigInfo info = configMap.get(f.toLowerCase());
                Map<String, Object> mod = new HashMap<>();
                mod.put("url", info != null ? info.url : m.url());
                mod.put("pageUrl", info != null ? info.pageUrl : m.pageUrl());
                mod.put("displayName", info != null ? info.displayName : m.displayName());
                mod.put("syncToClients", false);
                servMap.put(f, mod);
            }

            root.put("mandatory_mods", mandMap);
            root.put("optional_mods", optMap);
            root.put("server_only_mods", servMap);

            // The whole file is replaced and, since the maps are HashMaps, key order is not fixed;
            // a failed write is only logged and the manifest is still returned.
            Files.writeString(configFile, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception e) { LOG.error("[NexusSync] Не удалось сохранить {}: {}", configFile.getFileName(), e.toString()); }
    }
}
