/*
 * Ends the game client once new mods are in place. It first deletes older sync jars from the mods
 * folder, keeping only the most recently modified one, and then asks Minecraft to stop. If that
 * stop throws, it halts the JVM outright. Cleanup errors never stop the shutdown.
 */
package com.quaronix.sync.client.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Инструмент безопасного завершения процесса Minecraft.
 * Гарантирует очистку устаревших JAR-файлов синхронизации перед завершением.
 */
public final class GameRestarter {

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");

    private GameRestarter() {}

    /**
     * Останавливает игровой клиент для корректного применения обновлений модов.
     */
    public static void closeForRestart(String mcExec, int heapMb) {
        LOG.info("[NexusSync] Моды успешно установлены. Выполнение очистки устаревших файлов и завершение работы.");

        // Cleanup runs before the stop call, while the process is still alive to do the deletions.
        cleanupOldNexusSyncJars();

        // Инициируем корректное завершение работы, при ошибке - принудительное
        try {
            Minecraft.getInstance().stop();
        } catch (Throwable t) {
            LOG.error("[NexusSync] Ошибка чистого закрытия, принудительное завершение.", t);
            // halt skips shutdown hooks, so deletions queued with deleteOnExit do not run on this
            // path.
            Runtime.getRuntime().halt(0);
        }
    }

    /**
     * Сканирует папку модов и удаляет устаревшие версии файлов синхронизации,
     * оставляя только самый свежий.
     */
    public static void cleanupOldNexusSyncJars() {
        try {
            var modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
            List<Path> syncJars = new ArrayList<>();
            // Only jars whose lowercased name begins with one of the three prefixes are collected.
            // Other mods are never touched.
            try (var stream = Files.newDirectoryStream(modsDir, "*.jar")) {
                for (var p : stream) {
                    String n = p.getFileName().toString().toLowerCase();
                    if (n.startsWith("nexussync") || n.startsWith("modsync") || n.startsWith("syncmodpack")) {
                        syncJars.add(p);
                    }
                }
            }
            if (syncJars.size() > 1) {
                // Sorted by modification time, oldest first. A file whose time cannot be read
                // counts as 0 and so sorts as oldest. With times 100, 200 and 300, the files at
                // 100 and 200 are deleted.
                syncJars.sort(Comparator.comparingLong(p -> {
                    try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0L; }
                }));
                
                // Удаляем все файлы, кроме последнего (самого нового)
                syncJars.subList(0, syncJars.size() - 1).forEach(old -> {
                    try {
                        LOG.info("[NexusSync] Удаление устаревшего файла NexusSync: {}", old.getFileName());
                        // A delete on exit is queued before the immediate delete, so a file that
                        // is locked now may still be removed at a normal JVM exit.
                        old.toFile().deleteOnExit();
                        Files.deleteIfExists(old);
                    } catch (Throwable t) {
                        LOG.warn("[NexusSync] Файл {} заблокирован, будет удален при перезапуске.", old.getFileName());
                    }
                });
            }
        } catch (Throwable ignored) {}
    }
}
