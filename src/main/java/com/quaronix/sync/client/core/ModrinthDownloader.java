/*
 * Downloads a list of mod jars into the game's mods folder in parallel and reports progress
 * through public fields that another thread can poll. downloadAll hands each entry to a
 * four-thread pool, and each task runs doDownload, retrying once if the first attempt left a
 * failure entry. doDownload takes the entry's URL or looks one up on the Modrinth API by SHA-1,
 * streams it to a .part file in a temp folder, handles a Google Drive HTML warning page, checks
 * the SHA-1, deletes older versions of the same mod and moves the file into place. When every task
 * finishes, success is judged from the shared counters and lists, the history file is written only
 * on success, and the callback runs before the pool shuts down.
 */
package com.quaronix.sync.client.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaronix.sync.common.HashUtil;
import com.quaronix.sync.common.ModEntry;
import com.quaronix.sync.common.UrlTransformerUtil;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Скачивает моды по URL (или по ссылке из Modrinth API по SHA-1)
 * и кладёт их в папку mods/.
 * <p>
 * UI подключается через:
 * <ul>
 *   <li>{@link #total} — сколько модов пытаемся скачать.</li>
 *   <li>{@link #completed} — сколько уже скачано.</li>
 *   <li>{@link #active} — сколько в данный момент качается.</li>
 *   <li>{@link #currentFile} — имя текущего файла.</li>
 *   <li>{@link #error} — последняя ошибка (если была).</li>
 * </ul>
 */
public class ModrinthDownloader {

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");

    // --- публичное состояние для UI ---
    public final AtomicInteger completed = new AtomicInteger(0);
    /**
     * Incremented on entry to downloadOne and decremented in its finally, so it counts tasks
     * running right now, including one that is retrying.
     */
    public final AtomicInteger active = new AtomicInteger(0);
    /**
     * File names for which no download URL could be found; these are not retried, and any entry
     * here makes the whole run unsuccessful.
     */
    public final List<String> notFound = Collections.synchronizedList(new ArrayList<>());
    /**
     * Entries are "fileName (reason)" strings, except the bare file name that downloadOne adds
     * when it catches an exception itself; the retry in downloadOne matches on the "fileName ("
     * prefix.
     */
    public final List<String> failed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written by whichever worker started most recently, so with four workers it shows the latest
     * file started, not the only one in progress.
     */
    public volatile String currentFile = "";
    /**
     * Set only for a non-2xx status on the first request of a download, and reset to null at the
     * start of downloadAll.
     */
    public volatile String error = null;
    public volatile int total = 0;

    private static final Pattern MODRINTH_FILENAME_PATTERN = Pattern.compile("\"filename\"\\s*:\\s*\"([^\"]+\\.jar)\"");
    /**
     * Captures the shortest leading run of letters, digits and underscores that is followed by a -
     * or _ separator, an optional v and a digit; e.g. "jei-1.20.1-15.2" gives "jei" and
     * "create_1.2" gives "create". The ^ anchor means find() can only match from the start of the
     * name.
     */
    private static final Pattern MOD_PREFIX_PATTERN = Pattern.compile("^([a-zA-Z0-9_]+?)(?:[-_]v?\\d.*|[-_]\\d.*)?$");

    /** Имена файлов синхронизируемого списка: ни один из них не считается старой версией другого. */
    private final Set<String> syncedNames = ConcurrentHashMap.newKeySet();

    private final Path modsDir;
    /**
     * Staging folder inside mods; partial downloads land here as name.part and reach mods only
     * after every check passes.
     */
    private final Path tmpDir;
    /**
     * Path comes from ModComparator and is overwritten only after a fully successful run.
     */
    private final Path historyFile;
    private final ExecutorService pool;
    private final HttpClient http;

    public ModrinthDownloader() {
        this.modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
        this.tmpDir = modsDir.resolve(".nexussync-tmp");
        this.historyFile = ModComparator.getHistoryFile(modsDir);
        this.pool = Executors.newFixedThreadPool(4);
        // Redirect.ALWAYS also follows redirects from https to http, which Redirect.NORMAL would
        // refuse.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();
        // Failure is ignored here, so a missing temp folder only shows up later when downloads try
        // to write into it.
        try { Files.createDirectories(tmpDir); } catch (Exception ignored) {}
    }

    /**
     * Запускает загрузку списка модов. Метод возвращается немедленно.
     * Состояние обновляется в полях, которые читает UI.
     *
     * @param toDownload список модов, которые нужно скачать
     * @param onComplete callback по завершении (на thread пула)
     */
    public void downloadAll(List<ModEntry> toDownload, Consumer<Boolean> onComplete) {
        // Null or empty input counts as success, and the callback then runs on the caller's thread
        // instead of a pool thread.
        if (toDownload == null || toDownload.isEmpty()) {
            try { onComplete.accept(true); } catch (Throwable ignored) {}
            return;
        }

        this.total = toDownload.size();
        // Both the requested names and SyncCache.getLastSeen() are kept out of removeOldVersions,
        // so one synced jar is never deleted as an old version of another. The set is never
        // cleared, so names from earlier calls stay protected.
        for (ModEntry m : toDownload) syncedNames.add(m.fileName());
        for (ModEntry m : SyncCache.getLastSeen()) syncedNames.add(m.fileName());
        this.completed.set(0);
        this.notFound.clear();
        this.failed.clear();
        this.error = null;

        // toList() forces the stream, so every task is submitted to the pool before allOf is
        // built.
        List<CompletableFuture<Boolean>> futures = toDownload.stream()
                .map(mod -> CompletableFuture.supplyAsync(() -> downloadOne(mod), pool))
                .toList();

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .whenComplete((v, t) -> {
                    // Success needs no missing URL, no recorded failure and one completion per
                    // requested entry; e.g. with 10 requested, one entry in notFound makes the run
                    // fail even though the other 9 were installed.
                    boolean success = notFound.isEmpty() && failed.isEmpty() && completed.get() == total;
                    if (success) {
                        recordInstalledHistory(toDownload);
                    }
                    LOG.info("[NexusSync] Загрузка завершена: success={}, completed={}/{}, notFound={}, failed={}",
                        success, completed.get(), total, notFound.size(), failed.size());
                    // A throwing callback is only logged. shutdown sits in finally so the threads
                    // are released either way, and after it the pool rejects new tasks, so one
                    // instance serves one downloadAll run.
                    try { onComplete.accept(success); } catch (Throwable e) { LOG.error("[NexusSync] Ошибка в callback завершения загрузки: {}", e.toString()); }
                    finally { pool.shutdown(); }
                });
    }

    /**
     * Each path is handled on its own; a failure on one is logged and the loop goes on with the
     * next.
     */
    public static void deleteRemovedMods(List<Path> toDelete) {
        if (toDelete == null || toDelete.isEmpty()) {
            return;
        }
        for (Path p : toDelete) {
            try {
                // The existence check gates the log line, so files that are already gone are not
                // reported as removed.
                if (Files.exists(p)) {
                    Files.deleteIfExists(p);
                    LOG.info("[NexusSync] Удален устаревший мод: {}", p.getFileName());
                }
            } catch (Exception e) {
                LOG.warn("[NexusSync] Не удалось удалить {}: {}", p.getFileName(), e.toString());
            }
        }
    }

    private void recordInstalledHistory(List<ModEntry> installedMods) {
        try {
            // Writes the requested names with duplicates dropped and first-seen order kept,
            // replacing whatever the history file held before.
            List<String> names = installedMods.stream().map(ModEntry::fileName).distinct().toList();
            Files.write(historyFile, names);
        } catch (Exception e) {
            LOG.debug("[NexusSync] Ошибка сохранения истории модов: {}", e.toString());
        }
    }

    private boolean downloadOne(ModEntry mod) {
        active.incrementAndGet();
        try {
            if (doDownload(mod)) return true;
            // Одна повторная попытка, если первая добавила запись этого мода в failed
            if (failed.removeIf(f -> f.startsWith(mod.fileName() + " ("))) {
                LOG.debug("[NexusSync] Повторная попытка скачивания для {}", mod.fileName());
                return doDownload(mod);
            }
            // Reached when the first attempt failed without leaving a "fileName (" entry, e.g. a
            // missing URL recorded in notFound.
            return false;
        } catch (Throwable e) {
            LOG.error("[NexusSync] Исключение при загрузке {}: {}", mod.fileName(), e.toString());
            failed.add(mod.fileName());
            return false;
        } finally {
            active.decrementAndGet();
        }
    }

    private boolean doDownload(ModEntry mod) {

        currentFile = mod.fileName();
        Path tmp = null;
        try {
            String url = mod.url();
            if (url == null || url.isBlank()) {
                LOG.debug("[NexusSync] Поиск ссылки через Modrinth API для {} (sha1={})", mod.fileName(), mod.sha1());
                // The SHA-1 lookup happens only when the entry carries no URL; a null result falls
                // through to the notFound branch below.
                url = resolveModrinthUrl(mod.sha1());
            }

            if (url != null && !url.isBlank()) {
                url = UrlTransformerUtil.transformToDirectUrl(url);
            }

            if (url == null || url.isBlank()) {
                notFound.add(mod.fileName());
                LOG.warn("[NexusSync] Ссылка для скачивания мода отсутствует (пропущен): {}", mod.fileName());
                return false;
            }
            LOG.debug("[NexusSync] Скачивание {} из {}", mod.fileName(), url);

            // resolveInside rejects names such as "../x.jar" that would leave the folder, and the
            // exception it throws is recorded as a failure by the catch below.
            Path dest = resolveInside(modsDir, mod.fileName());
            tmp = resolveInside(tmpDir, mod.fileName() + ".part");
            HttpRequest req = HttpRequest.newBuilder(createSafeUri(url))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) NexusSync/1.0")
                    .timeout(Duration.ofSeconds(120))
                    .GET()
                    .build();

            // The body is written to the .part file before the status is known, which is why every
            // failure path below deletes it.
            HttpResponse<Path> resp = http.send(req, HttpResponse.BodyHandlers.ofFile(tmp));
            LOG.debug("[NexusSync] Скачивание {} → HTTP {}", mod.fileName(), resp.statusCode());
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                failed.add(mod.fileName() + " (HTTP " + resp.statusCode() + ")");
                error = "HTTP " + resp.statusCode() + " для " + mod.fileName();
                Files.deleteIfExists(tmp);
                return false;
            }

            // A small file that reads as HTML is treated as a Google Drive warning page rather
            // than a jar; files over 1 MiB skip this check.
            if (isHtmlFile(tmp)) {
                LOG.warn("[NexusSync] Скачанный файл {} является HTML-страницей Google Drive. Попытка обхода предупреждения...", mod.fileName());
                String htmlSnippet = Files.readString(tmp);
                Files.deleteIfExists(tmp);
                
                String directUrl = extractGoogleDriveConfirmUrl(htmlSnippet, url);
                if (directUrl != null && !directUrl.isBlank()) {
                    LOG.info("[NexusSync] Прямая ссылка подтверждения Google Drive: {}", directUrl);
                    HttpRequest reqConfirm = HttpRequest.newBuilder(createSafeUri(directUrl))
                            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) NexusSync/1.0")
                            .timeout(Duration.ofSeconds(120))
                            .GET()
                            .build();
                    // The confirmed download is written to the same .part path and then goes on to
                    // the SHA-1 check below.
                    HttpResponse<Path> respConfirm = http.send(reqConfirm, HttpResponse.BodyHandlers.ofFile(tmp));
                    if (respConfirm.statusCode() < 200 || respConfirm.statusCode() >= 300) {
                        failed.add(mod.fileName() + " (Google Drive Confirm HTTP " + respConfirm.statusCode() + ")");
                        Files.deleteIfExists(tmp);
                        return false;
                    }
                } else {
                    // The HTML file was already deleted above, so nothing is left at tmp on this
                    // path.
                    failed.add(mod.fileName() + " (Google Drive HTML Error)");
                    return false;
                }
            }

            // Verify SHA1 if provided
            if (mod.sha1() != null && !mod.sha1().isBlank()) {
                String actualSha1 = HashUtil.sha1(tmp);
                // A null hash from HashUtil skips the comparison and the file is accepted; the
                // comparison ignores letter case.
                if (actualSha1 != null && !mod.sha1().equalsIgnoreCase(actualSha1)) {
                    LOG.warn("[NexusSync] Несовпадение SHA1 для {}: ожидался {}, получен {}", mod.fileName(), mod.sha1(), actualSha1);
                    failed.add(mod.fileName() + " (SHA1 mismatch)");
                    Files.deleteIfExists(tmp);
                    return false;
                }
            }

            // Runs only after every check has passed, so a failed download never removes the
            // version the user already had.
            removeOldVersions(mod.fileName());

            // REPLACE_EXISTING lets a new download with the same name overwrite the installed jar.
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
            completed.incrementAndGet();
            LOG.info("[NexusSync] Успешно загружен мод: {}", mod.fileName());
            return true;
        } catch (Throwable e) {
            LOG.error("[NexusSync] Ошибка скачивания {}: {}", mod.fileName(), e.toString());
            failed.add(mod.fileName() + " (" + e.getClass().getSimpleName() + ")");
            if (tmp != null) {
                try { Files.deleteIfExists(tmp); } catch (Exception ignored) {}
            }
            return false;
        }
    }

    /**
     * Both paths are normalized before the startsWith check, so "a/../b.jar" is accepted as
     * base/b.jar, while "../b.jar" escapes and "" resolves to the base itself; both of those are
     * rejected.
     */
    private static Path resolveInside(Path base, String name) {
        Path baseNorm = base.toAbsolutePath().normalize();
        Path resolved = baseNorm.resolve(name).normalize();
        if (!resolved.startsWith(baseNorm) || resolved.equals(baseNorm)) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return resolved;
    }

    /**
     * Tries three ways to build a URI: percent-encoding spaces and square brackets; if URI.create
     * rejects that, splitting the URL with java.net.URL and using the multi-argument URI
     * constructor, which quotes illegal characters in each part; and last, also encoding "+". Only
     * the last attempt can throw to the caller, and doDownload records that as a failure.
     */
    private static URI createSafeUri(String urlStr) {
        if (urlStr == null || urlStr.isBlank()) {
            throw new IllegalArgumentException("URL is null or blank");
        }
        String cleanUrl = urlStr.trim();
        try {
            String manual = cleanUrl.replace(" ", "%20")
                                    .replace("[", "%5B")
                                    .replace("]", "%5D");
            return URI.create(manual);
        } catch (Throwable e) {
            try {
                URL url = new URL(cleanUrl);
                return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            } catch (Throwable ex) {
                String manual = cleanUrl.replace(" ", "%20")
                                        .replace("[", "%5B")
                                        .replace("]", "%5D")
                                        .replace("+", "%2B");
                return URI.create(manual);
            }
        }
    }

    /**
     * Запрашивает Modrinth API по SHA-1 для получения прямой ссылки на скачивание
     * файла мода. Использует endpoint /v2/version_file/{sha1}.
     */
    private String resolveModrinthUrl(String sha1) {
        if (sha1 == null || sha1.isBlank()) return null;
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create("https://api.modrinth.com/v2/version_file/" + sha1))
                    .header("User-Agent", "NexusSync/1.0 (modpack sync)")
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            // Uses a 10 s timeout; any status other than 200, a parse error or a missing field
            // ends in null, which doDownload reports as notFound.
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return null;

            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            if (json.has("files")) {
                for (JsonElement fileEl : json.getAsJsonArray("files")) {
                    JsonObject file = fileEl.getAsJsonObject();
                    // Файл, чей SHA-1 совпадает с запрошенным, а не просто основной файл версии
                    if (file.has("hashes") && sha1.equalsIgnoreCase(file.getAsJsonObject("hashes").get("sha1").getAsString()) && file.has("url")) {
                        return file.get("url").getAsString();
                    }
                }
                // When no listed file's hash matched, the first file is used, so its URL may point
                // to content with another SHA-1, which the later SHA-1 check rejects.
                JsonArray files = json.getAsJsonArray("files");
                if (files.size() > 0 && files.get(0).getAsJsonObject().has("url")) {
                    return files.get(0).getAsJsonObject().get("url").getAsString();
                }
            }
        } catch (Exception e) {
            LOG.debug("[NexusSync] Ошибка запроса к Modrinth API для sha1 {}: {}", sha1, e.toString());
        }
        return null;
    }

    private static boolean isHtmlFile(Path file) {
        try {
            if (!Files.exists(file) || Files.size(file) > 1024 * 1024) {
                return false;
            }
            // Reads the whole file as text and matches the markers case-insensitively. A binary
            // jar usually fails UTF-8 decoding here, and that exception makes the result false.
            String content = Files.readString(file).toLowerCase();
            return content.contains("<html") || content.contains("<!doctype html") || content.contains("google drive");
        } catch (Exception e) {
            return false;
        }
    }

    private static String extractGoogleDriveConfirmUrl(String html, String originalUrl) {
        Pattern p = Pattern.compile("href=\"([^\"]*download[^\"]*confirm=[^\"]*)\"");
        Matcher m = p.matcher(html);
        if (m.find()) {
            String rawHref = m.group(1);
            String decodedHref = rawHref.replace("&amp;", "&");
            if (decodedHref.startsWith("/")) {
                return "https://drive.usercontent.google.com" + decodedHref;
            }
            return decodedHref;
        }

        Pattern p2 = Pattern.compile("confirm=([a-zA-Z0-9_-]+)");
        Matcher m2 = p2.matcher(html);
        if (m2.find()) {
            String confirmToken = m2.group(1);
            // Joins with "&", which assumes the original URL already has a query string.
            return originalUrl + "&confirm=" + confirmToken;
        }
        return null;
    }

    /** Удаляет старые версии мода в папке (например, somemod-1.0.jar при появлении somemod-1.2.jar). */
    private void removeOldVersions(String newFileName) {
        String modPrefix = modPrefix(newFileName);
        // Empty only for a name that is just ".jar", where there is nothing to compare against.
        if (modPrefix.isEmpty()) return;

        // The glob limits this to *.jar, so files with any other extension are never touched.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path p : stream) {
                String existingName = p.getFileName().toString();
                // Не трогаем сам новый файл, другие файлы синхронизируемого списка и jar самого NexusSync
                if (existingName.equals(newFileName) || syncedNames.contains(existingName) || existingName.toLowerCase().contains("nexussync")) {
                    continue;
                }
                
                // Другой файл с тем же префиксом считается старой версией того же мода
                if (modPrefix(existingName).equals(modPrefix)) {
                    // E.g. with new "jei-15.2.jar", an existing "jei-15.1.jar" shares the prefix
                    // "jei" and is deleted unless it is listed in syncedNames.
                    Files.deleteIfExists(p);
                    LOG.debug("[NexusSync] Удалена старая версия мода: {}", existingName);
                }
            }
        } catch (Exception e) {
            LOG.warn("[NexusSync] Ошибка очистки старых версий: {}", e.toString());
        }
    }

    private static String modPrefix(String fileName) {
        String name = fileName.toLowerCase();
        // The name is lowercased first, so ".JAR" is stripped as well.
        if (name.endsWith(".jar")) name = name.substring(0, name.length() - 4);
        
        Matcher m = MOD_PREFIX_PATTERN.matcher(name);
        // Without a match, e.g. "some-mod-1.0", where a hyphen comes before a non-digit, the whole
        // lowercased base name is the prefix, so such files never count as older versions of one
        // another.
        return m.find() ? m.group(1) : name;
    }

}
