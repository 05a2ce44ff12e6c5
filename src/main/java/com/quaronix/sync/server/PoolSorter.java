/*
 * Sorts the jars an admin drops into nexussync-pool/ into those the server should load and those
 * it should not, and builds a manifest of every pool jar it could hash. sort hashes each jar,
 * takes its server support from SideCache, and asks ModrinthBulkResolver only about hashes the
 * cache lacks. Keyword lists in config/ then override that verdict. Server jars are copied into
 * mods/ and all others are deleted from it by file name, while jars in mods/ that are not in the
 * pool are left alone. Any copy or deletion sets restartNeeded, and the Result also carries
 * per-category counts.
 */
package com.quaronix.sync.server;

import com.quaronix.sync.common.HashUtil;
import com.quaronix.sync.common.ModEntry;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trie le dossier {@code nexussync-pool/} déposé par l'admin.
 *
 * <ul>
 *   <li>Mod compatible <b>serveur</b> (d'après Modrinth ou
 *       {@code nexussync-serverforce.txt}) → recopié dans {@code mods/} du
 *       serveur, sauf s'il y est déjà avec la même taille.</li>
 *   <li>Mod client ou inconnu (ou listé dans {@code nexussync-clientforce.txt})
 *       → <b>supprimé</b> du dossier {@code mods/}.</li>
 * </ul>
 *
 * Le manifeste renvoyé contient tous les jars du pool.
 * Renvoie {@code restartNeeded=true} si {@code mods/} a été modifié →
 * un redémarrage du serveur est requis pour charger/décharger les mods.
 * Renvoie {@code null} si le pool n'existait pas encore (il est alors créé).
 */
public final class PoolSorter {

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");

    private PoolSorter() {}

    /**
     * The result is null when the pool was absent. Counts of -1 mean classification could not run,
     * and in that case mods/ is left unchanged.
     */
    public static Result sort(Path gameDir) {
        Path pool = gameDir.resolve("nexussync-pool");
        if (!Files.isDirectory(pool)) {
            try {
                Files.createDirectories(pool);
                LOG.info("[NexusSync] =============================================================");
                LOG.info("[NexusSync]  Создана папка 'nexussync-pool/'.");
                LOG.info("[NexusSync]  Поместите ВСЕ моды (серверные И клиентские) в нее, затем");
                LOG.info("[NexusSync]  перезапустите: NexusSync отсортирует и загрузит их автоматически.");
                LOG.info("[NexusSync] =============================================================");
            } catch (Exception e) {
                LOG.warn("[NexusSync] Не удалось создать nexussync-pool/: {}", e.toString());
            }
            // Null is returned even if creating the folder failed, so callers must handle null on
            // every first run.
            return null;
        }

        Path mods = gameDir.resolve("mods");
        // A failure here is ignored, and the later copies into mods/ then fail one by one and are
        // logged by copyIfNeeded.
        try { Files.createDirectories(mods); } catch (Exception ignored) {}

        // Scanner tous les jars du pool.
        Map<String, Path> jars = new LinkedHashMap<>();
        // Keyed by file name in the same insertion order as jars, so the sorting loop can look up
        // each jar's hash by its name.
        Map<String, String> hashes = new LinkedHashMap<>();
        List<ModEntry> manifest = new ArrayList<>();
        try (DirectoryStream<Path> ds =
                     Files.newDirectoryStream(pool, "*.jar")) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                // Any jar whose name contains nexussync, in any letter case, is kept out of the
                // manifest and is never copied or removed.
                if (name.toLowerCase().contains("nexussync")) continue;
                String sha1;
                try {
                    sha1 = HashUtil.sha1(p);
                } catch (Throwable t) {
                    LOG.warn("[NexusSync] Не удалось вычислить хэш для {}: {}", name, t.toString());
                    // A jar that cannot be hashed is skipped entirely: it is not in the manifest,
                    // not sorted, and not touched in mods/.
                    continue;
                }
                jars.put(name, p);
                hashes.put(name, sha1);
                // The manifest records a size of 0 if the size cannot be read.
                manifest.add(new ModEntry(name, sha1, size(p)));
            }
        } catch (Exception e) {
            LOG.warn("[NexusSync] Чтение пула невозможно: {}", e.toString());
            // The manifest holds whatever was scanned before the failure, with zero counts and no
            // change to mods/.
            return new Result(manifest, false, 0, 0, 0);
        }

        // Déterminer l'environnement de chaque hash inconnu (avec cache local).
        SideCache cache = SideCache.load();
        Map<String, ModrinthBulkResolver.ServerSupport> support = new HashMap<>();
        List<String> missing = new ArrayList<>();
        for (String sha : hashes.values()) {
            ModrinthBulkResolver.ServerSupport s = cache.get(sha);
            // Cache hits are stored under the lowercase hash, which is the form the sorting loop
            // looks up. Misses keep their original text for the resolver.
            if (s != null) support.put(sha.toLowerCase(), s);
            else missing.add(sha);
        }
        if (missing.isEmpty()) {
            LOG.info("[NexusSync] Пул не изменился — сортировка из кэша (без запроса к Modrinth).");
        } else {
            LOG.info("[NexusSync] {} новых модов для проверки на Modrinth (остальное из кэша).", missing.size());
            Map<String, ModrinthBulkResolver.ServerSupport> fresh =
                    ModrinthBulkResolver.resolve(missing);
            // An empty answer is treated as the service being unreachable. Continuing would
            // default every uncached jar to UNKNOWN and delete it from mods/, so sorting stops
            // here with -1 counts.
            if (fresh.isEmpty()) {
                LOG.warn("[NexusSync] Modrinth недоступен для {} новых модов: сортировка не выполнена.",
                        missing.size());
                return new Result(manifest, false, -1, -1, -1);
            }
            support.putAll(fresh);
            for (Map.Entry<String, ModrinthBulkResolver.ServerSupport> e : fresh.entrySet()) {
                // SideCache.put drops UNKNOWN verdicts, so those hashes are queried again on the
                // next start.
                cache.put(e.getKey(), e.getValue());
            }
            cache.save();
        }

        // Override via nexussync-serverforce.txt / nexussync-clientforce.txt.
        Set<String> serverForce = readList(gameDir, "nexussync-serverforce.txt");
        Set<String> clientForce = readList(gameDir, "nexussync-clientforce.txt");

        boolean restart = false;
        int server = 0, clientOnly = 0, unknown = 0;
        for (Map.Entry<String, Path> e : jars.entrySet()) {
            String name = e.getKey();
            Path jarPath = e.getValue();
            String sha = hashes.get(name).toLowerCase();
            String nl = name.toLowerCase();

            // The client list is checked first, so a name that matches both lists is treated as
            // client-only.
            boolean forcedClient = matchesAny(nl, clientForce);
            boolean forcedServer = matchesAny(nl, serverForce);
            ModrinthBulkResolver.ServerSupport s =
                    support.getOrDefault(sha, ModrinthBulkResolver.ServerSupport.UNKNOWN);

            boolean isServer;
            String decision;
            if (forcedClient) {
                isServer = false;
                decision = "принудительно КЛИЕНТ (clientforce.txt)";
            } else if (forcedServer) {
                isServer = true;
                decision = "принудительно СЕРВЕР (serverforce.txt)";
            } else {
                switch (s) {
                    case SERVER_ONLY, BOTH -> { isServer = true;
                        decision = "Modrinth: сервер поддерживается"; }
                    case CLIENT_ONLY -> { isServer = false;
                        decision = "Modrinth: только клиент"; }
                    // The default case covers UNKNOWN, so an unclassified mod is kept off the
                    // server.
                    default -> { isServer = false;
                        decision = "НЕИЗВЕСТНО Modrinth -> отключено по умолчанию"; }
                }
            }
            // Only unforced verdicts count as unknown. A forced jar is not counted even if
            // Modrinth does not know it.
            if (s == ModrinthBulkResolver.ServerSupport.UNKNOWN && !forcedClient && !forcedServer) {
                unknown++;
            }

            if (isServer) {
                server++;
                // Mod serveur : garantir sa présence dans mods/.
                if (copyIfNeeded(jarPath, mods.resolve(name))) {
                    restart = true;
                }
            } else {
                clientOnly++;
                // Mod non serveur : on le retire de mods/ (ne jamais le
                // charger côté serveur).
                if (removeFromMods(mods, name)) restart = true;
                LOG.debug("[NexusSync] НЕ загружен на сервер ({}): {}", decision, name);
            }
        }

        return new Result(manifest, restart, server, clientOnly, unknown);
    }

    private static long size(Path p) {
        try { return Files.size(p); } catch (Exception e) { return 0L; }
    }

    /**
     * A same-size file in mods/ counts as current and returns false. A different size is
     * overwritten. An I/O error is logged and returns false, so it never triggers a restart.
     */
    private static boolean copyIfNeeded(Path src, Path dst) {
        try {
            if (Files.exists(dst) &&
                    Files.size(dst) == Files.size(src)) {
                return false;
            }
            Files.copy(src, dst,
                    StandardCopyOption.REPLACE_EXISTING);
            LOG.debug("[NexusSync] Копирование пул -> моды: {}", dst.getFileName());
            return true;
        } catch (Exception e) {
            LOG.warn("[NexusSync] Копирование невозможно {}: {}", src.getFileName(), e.toString());
            return false;
        }
    }

    /**
     * Returns true only when a file existed and was deleted. A missing file or an error returns
     * false.
     */
    private static boolean removeFromMods(Path mods, String name) {
        try {
            if (Files.deleteIfExists(mods.resolve(name))) {
                LOG.debug("[NexusSync] Удалено из mods/: {}", name);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Plain substring match on the lowercased name. For example, the pattern jei matches
     * jei-neoforge.jar and any other name containing those three letters.
     */
    private static boolean matchesAny(String nameLower, Set<String> patterns) {
        for (String p : patterns) {
            if (p.isEmpty()) continue;
            if (nameLower.contains(p)) return true;
        }
        return false;
    }

    /**
     * Reads config/<filename> as lowercase, trimmed keywords and skips blank lines and lines
     * starting with #. Any I/O error yields the keywords read so far, which is usually an empty
     * set.
     */
    private static Set<String> readList(Path gameDir, String filename) {
        Set<String> res = new HashSet<>();
        try {
            Path f = gameDir.resolve("config").resolve(filename);
            if (Files.exists(f)) {
                for (String line : Files.readAllLines(f)) {
                    String t = line.trim().toLowerCase();
                    if (!t.isEmpty() && !t.startsWith("#")) res.add(t);
                }
            } else {
                // The template written here holds only comment lines, so it adds no keywords until
                // the admin edits it.
                Files.createDirectories(f.getParent());
                Files.writeString(f,
                        "# Одно ключевое слово (часть имени файла) на строку.\n"
                                + "# " + filename + " : см. документацию NexusSync.\n");
            }
        } catch (Exception ignored) {}
        return res;
    }

    /**
     * serverMods plus clientOnly equals the number of sorted jars. The three counts are -1 when
     * resolution failed.
     */
    public record Result(List<ModEntry> manifest, boolean restartNeeded,
                         int serverMods, int clientOnly, int unknown) {}
}
