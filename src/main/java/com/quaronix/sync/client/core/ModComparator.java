/*
 * Compares a remote manifest of ModEntry records against the jars in the game's mods folder. An
 * entry matches by SHA-1 when it has one and by file size otherwise, and computed hashes are
 * cached per path, size and modification time. Two text files in the mods folder hold extra state.
 * An install history records manifest files seen locally and lets findRemovedMods pick files that
 * have left the manifest. A skip list records declined optional mods. findMissingOrOutdated
 * updates the history as a side effect, and findNewUnskippedOptionalMods builds on it. Every file
 * name from a manifest goes through resolveInMods, which refuses names that resolve outside the
 * mods folder.
 */
package com.quaronix.sync.client.core;

import com.quaronix.sync.common.HashUtil;
import com.quaronix.sync.common.ModEntry;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.neoforged.fml.loading.FMLPaths;

public final class ModComparator {

    /**
     * The key is absolute path, size and modification time, so a jar replaced with a new size or
     * time is hashed again. Entries are never evicted during the process lifetime.
     */
    private static final Map<String, String> HASH_CACHE = new ConcurrentHashMap<>();

    private ModComparator() {}
    
    /**
     * Проверяет, установлен ли данный мод в папке mods.
     */
    public static boolean isModInstalledLocally(ModEntry remote) {
        // A null entry or file name counts as not installed.
        if (remote == null || remote.fileName() == null) return false;
        var modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
        var localPath = resolveInMods(modsDir, remote.fileName());
        // An empty expected hash switches every check below to size comparison.
        String expectedSha1 = remote.sha1() != null ? remote.sha1().trim().toLowerCase() : "";

        // 1. Проверяем точное имя файла
        if (localPath != null && Files.exists(localPath)) {
            try {
                long localSize = Files.size(localPath);
                if (!expectedSha1.isEmpty()) {
                    String localSha1 = cachedHash(localPath, localSize);
                    if (localSha1 != null && expectedSha1.equalsIgnoreCase(localSha1)) return true;
                } else {
                    // A non-positive remote size accepts any file with that name. A remote size of
                    // 0 with a local 5000-byte file still counts as installed.
                    if (remote.fileSize() <= 0 || localSize == remote.fileSize()) return true;
                }
            } catch (Throwable ignored) {}
        }

        // 2. Ищем любой jar в папке с совпадающим хэшем (или размером, если хэш не задан)
        try {
            // The fallback scan also accepts a renamed copy with the same content. With no hash
            // and a non-positive size, nothing in the scan can match.
            try (var stream = Files.newDirectoryStream(modsDir, "*.jar")) {
                for (Path p : stream) {
                    long l = Files.size(p);
                    if (!expectedSha1.isEmpty()) {
                        String sha1 = cachedHash(p, l);
                        if (sha1 != null && expectedSha1.equalsIgnoreCase(sha1)) return true;
                    } else if (remote.fileSize() > 0 && l == remote.fileSize()) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}
    
        return false;
    }

    
    /**
     * Сравнивает список необходимых модов с локальной папкой и
     * возвращает только те, которые ОТСУТСТВУЮТ или имеют несовпадающие хэши/размеры.
     */
    public static List<ModEntry> findMissingOrOutdated(List<ModEntry> remote) {
        var modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
        List<ModEntry> missing = new ArrayList<>();
        // Returns early before the history is touched, so an empty manifest leaves the history
        // file unchanged.
        if (remote == null || remote.isEmpty()) return missing;

        // 1. Предварительная регистрация уже существующих модов в истории установок
        registerExistingMatchingMods(remote, modsDir);

        // 2. Глубокое сканирование содержимого папки модов
        Map<String, Path> localHashes = new HashMap<>();
        // Maps lowercased hash to path for every jar. If two jars share a hash the later one
        // replaces the earlier, but only the key is used below.
        try (var stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path p : stream) {
                try {
                    String h = cachedHash(p, Files.size(p));
                    if (h != null && !h.isBlank()) {
                        localHashes.put(h.toLowerCase(), p);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // 3. Итеративное сравнение списка
        for (ModEntry me : remote) {
            // Entries with no name are skipped and never reported as missing.
            if (me == null || me.fileName() == null) continue;
            boolean fine = false;
            String expectedSha1 = me.sha1() != null ? me.sha1().trim().toLowerCase() : "";

            var localPath = resolveInMods(modsDir, me.fileName());

            // Проверка по имени файла
            if (localPath != null && Files.exists(localPath)) {
                try {
                    long localSize = Files.size(localPath);
                    if (!expectedSha1.isEmpty()) {
                        String localSha1 = cachedHash(localPath, localSize);
                        if (localSha1 != null && expectedSha1.equalsIgnoreCase(localSha1)) {
                            fine = true;
                        }
                    } else {
                        if (me.fileSize() <= 0 || localSize == me.fileSize()) {
                            fine = true;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Поиск по содержимому (хэшу)
            if (!fine && !expectedSha1.isEmpty()) {
                // Lets a jar under a different name satisfy the entry when its content hash
                // matches.
                if (localHashes.containsKey(expectedSha1)) fine = true;
            }

            // Дополнительный сканер: проверка по имени файла без учета регистра
            if (!fine) {
                // Last check: names are compared ignoring case, and then only sizes are compared,
                // so this step never reads a hash.
                String targetName = me.fileName().toLowerCase();
                try (var stream = Files.newDirectoryStream(modsDir, "*.jar")) {
                    for (Path p : stream) {
                        if (p.getFileName().toString().toLowerCase().equals(targetName)) {
                            long l = Files.size(p);
                            if (me.fileSize() <= 0 || l == me.fileSize()) {
                                fine = true; 
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }

            if (!fine) {
                missing.add(me);
            }
        }

        return missing;
    }

    /**
     * Находит необязательные моды, которые отсутствуют локально
     * и которые пользователь ранее не отклонял.
     */
    public static List<ModEntry> findNewUnskippedOptionalMods(List<ModEntry> manifest) {
        Path modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
        // Because this reuses findMissingOrOutdated, it also updates the install history. Entries
        // it returns always have a non-null name, which the filter below relies on.
        List<ModEntry> missing = findMissingOrOutdated(manifest);
        if (missing.isEmpty()) return missing;

        Path skipFile = getSkippedFile(modsDir);
        Set<String> skipped = new HashSet<>();
        if (Files.exists(skipFile)) {
            try {
                // Skip-list lines are trimmed and lowercased, and entry names are lowercased
                // before lookup, so "Foo.jar" in the file hides "foo.jar".
                skipped.addAll(Files.readAllLines(skipFile).stream()
                        .map(String::trim)
                        .map(String::toLowerCase)
                        .toList());
            } catch (Exception ignored) {}
        }

        return missing.stream()
                .filter(me -> !skipped.contains(me.fileName().toLowerCase()))
                .toList();
    }

    /**
     * Записывает список отклоненных необязательных модов в файл игнорируемых.
     */
    public static void recordSkippedOptionalMods(List<ModEntry> mods) {
        if (mods == null || mods.isEmpty()) return;
        Path modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
        Path skipFile = getSkippedFile(modsDir);
        try {
            // Existing lines are trimmed but keep their case, and new names are added as given.
            // The set is then written back in no fixed order.
            Set<String> skipped = Files.exists(skipFile) 
                    ? new HashSet<>(Files.readAllLines(skipFile).stream().map(String::trim).toList()) 
                    : new HashSet<>();
            for (ModEntry me : mods) skipped.add(me.fileName());
            Files.write(skipFile, skipped);
        } catch (Exception ignored) {}
    }

    /**
     * Заранее регистрирует существующие локальные файлы в истории установок.
     */
    public static void registerExistingMatchingMods(List<ModEntry> manifest, Path modsDir) {
        if (manifest == null || manifest.isEmpty()) return;
        Path historyFile = getHistoryFile(modsDir);
        try {
            // The history only grows here. A name is added when a file of exactly that name
            // exists, and nothing is ever removed.
            Set<String> hist = Files.exists(historyFile) ? new HashSet<>(Files.readAllLines(historyFile)) : new HashSet<>();
            boolean changed = false;
            for (ModEntry me : manifest) {
                if (me != null && me.fileName() != null) {
                    Path local = resolveInMods(modsDir, me.fileName());
                    if (local != null && Files.exists(local)) {
                        // add returns false for names already present, so the file is rewritten
                        // only when a new name appears.
                        if (hist.add(me.fileName())) changed = true;
                    }
                }
            }
            if (changed) Files.write(historyFile, hist);
        } catch (Exception ignored) {}
    }

    /**
     * Возвращает список локальных файлов, которые исчезли из основного манифеста и должны быть удалены.
     */
    public static List<Path> findRemovedMods(List<ModEntry> currentManifest) {
        Path modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
        List<Path> toRemove = new ArrayList<>();
        if (currentManifest == null) return toRemove;

        // Manifest names are lowercased so that history names are compared ignoring case.
        Set<String> currentNames = currentManifest.stream()
                .map(me -> me.fileName().toLowerCase())
                .collect(Collectors.toSet());

        Path historyFile = getHistoryFile(modsDir);
        if (Files.exists(historyFile)) {
            try {
                // A history name that is absent from the current manifest but still exists on disk
                // is returned. For example, with history "a.jar" and "b.jar" and a manifest
                // holding "A.JAR", only b.jar is returned. The history lines themselves stay.
                for (String name : Files.readAllLines(historyFile)) {
                    String clean = name.trim();
                    if (clean.isEmpty()) continue;
                    if (!currentNames.contains(clean.toLowerCase())) {
                        Path p = resolveInMods(modsDir, clean);
                        if (p != null && Files.exists(p)) toRemove.add(p);
                    }
                }
            } catch (Exception ignored) {}
        }
        return toRemove;
    }

    public static Path getHistoryFile(Path modsDir) {
        return resolveFileWithMigration(modsDir, ".nexussync-installed.txt", ".modsync-installed.txt");
    }

    public static Path getSkippedFile(Path modsDir) {
        return resolveFileWithMigration(modsDir, ".nexussync-skipped.txt", ".modsync-skipped.txt");
    }

    /**
     * A file with the old name is moved to the new name only when the new one is missing. If that
     * move fails, the new path is still returned, and callers then see no file there.
     */
    private static Path resolveFileWithMigration(Path modsDir, String newName, String oldName) {
        Path newFile = modsDir.resolve(newName);
        Path oldFile = modsDir.resolve(oldName);
        if (!Files.exists(newFile) && Files.exists(oldFile)) {
            try {
                Files.move(oldFile, newFile);
            } catch (Exception ignored) {}
        }
        return newFile;
    }

    /**
     * The name is checked against the normalized absolute mods path. "../x.jar" lands outside it
     * and "." equals it, so both yield null. On success the path is built from modsDir without
     * normalizing.
     */
    private static Path resolveInMods(Path modsDir, String name) {
        if (name == null) return null;
        try {
            Path base = modsDir.toAbsolutePath().normalize();
            Path target = base.resolve(name).normalize();
            if (!target.startsWith(base) || target.equals(base)) return null;
            return modsDir.resolve(name);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * Returns null on any error. A null hash is not cached, so the next call tries again.
     */
    private static String cachedHash(Path path, long size) {
        try {
            long lastModified = Files.getLastModifiedTime(path).toMillis();
            String key = path.toAbsolutePath() + "|" + size + "|" + lastModified;
            String cached = HASH_CACHE.get(key);
            if (cached != null) return cached;
            String hash = HashUtil.sha1(path);
            if (hash != null) {
                HASH_CACHE.put(key, hash);
            }
            return hash;
        } catch (Throwable t) {
            return null;
        }
    }
}
