package com.quaronix.sync.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Массовое разрешение "серверных" модов через Modrinth API.
 *
 * Принимает список SHA1 хэшей всех модов, определяет project_id каждого,
 * затем проверяет поля {@code server_side}/{@code client_side} соответствующих
 * проектов через {@link ModrinthProjectResolver}.
 *
 * Результат возвращается как {@code Map<sha1, ServerSupport>}.
 */
public final class ModrinthBulkResolver {

    private ModrinthBulkResolver() {}

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");
    private static final String ENDPOINT =
            "https://api.modrinth.com/v2/version_files";
    private static final String SINGLE_VERSION_FILE_ENDPOINT =
            "https://api.modrinth.com/v2/version_file/";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public static String resolveDownloadUrl(String sha1Hex) {
        if (sha1Hex == null || sha1Hex.isBlank()) return null;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(SINGLE_VERSION_FILE_ENDPOINT + sha1Hex))
                    .header("User-Agent", "NexusSync/1.0")
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) return null;
            // The URL of the version's file with this hash, not the first file's.
            return fileUrl(JsonParser.parseString(response.body()).getAsJsonObject(), sha1Hex);
        } catch (Throwable t) {
            LOG.debug("[NexusSync] Ошибка поиска единичной ссылки Modrinth для sha1 {}: {}", sha1Hex, t.toString());
            return null;
        }
    }

    public static Map<String, String> resolveDownloadUrlsBulk(List<String> sha1s) {
        Map<String, String> result = new HashMap<>();
        if (sha1s == null || sha1s.isEmpty()) return result;
        
        // Hashes go in batches of 50; for 120 hashes that is requests for 0-49, 50-99 and 100-119.
        // A failed batch is logged and skipped so the other batches still count.
        for (int i = 0; i < sha1s.size(); i += 50) {
            List<String> batch = sha1s.subList(i, Math.min(i + 50, sha1s.size()));
            try {
                String body = buildRequestBody(batch);
                HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT))
                        .header("User-Agent", "NexusSync/1.0 (modpack sync)")
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(15))
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                        
                HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    parseUrls(response.body(), result);
                }
            } catch (Throwable t) {
                LOG.debug("[NexusSync] Bulk URL resolution error: {}", t.toString());
            }
        }
        
        // Any hash the bulk call missed gets one single-file request each, so a failing bulk
        // endpoint costs one extra request per hash.
        for (String sha1 : sha1s) {
            // Keys are lower-cased to match how the parsers store them; the single lookup still
            // sends the hash as given.
            String key = sha1.toLowerCase();
            if (!result.containsKey(key)) {
                String singleUrl = resolveDownloadUrl(sha1);
                if (singleUrl != null && !singleUrl.isBlank()) {
                    result.put(key, singleUrl);
                }
            }
        }
        return result;
    }

    /** Результат анализа серверной поддержки мода. */
    public enum ServerSupport {
        /** Мод только серверный — клиенту скачивать не нужно. */
        SERVER_ONLY,
        /** Мод только клиентский — серверу скачивать не нужно. */
        CLIENT_ONLY,
        /** Мод нужен и там, и там (или данные не определены). */
        BOTH,
        /** Не удалось определить (не найден на Modrinth, ошибка сети). */
        UNKNOWN
    }



    /**
     * Отправляет массовый запрос к Modrinth и возвращает серверную поддержку каждого хэша.
     *
     * @param sha1s список SHA1 хэшей в нижнем или верхнем регистре
     * @return {@code Map<sha1.toLowerCase(), ServerSupport>} — рассчитанный результат
     */
    public static Map<String, ServerSupport> resolve(List<String> sha1s) {
        Map<String, ServerSupport> result = new HashMap<>();
        if (sha1s == null || sha1s.isEmpty()) return result;

        // Unlike the URL lookup, all hashes go in one request with no batching; any failure
        // returns whatever was filled so far, usually an empty map.
        try {
            String body = buildRequestBody(sha1s);
            HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT))
                    .header("User-Agent", "NexusSync/1.0 (modpack sync)")
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(20))
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-200 reply yields an empty map, so callers see no entry rather than UNKNOWN for
            // these hashes.
            if (response.statusCode() != 200) {
                LOG.warn("[NexusSync] Modrinth API ответил с кодом HTTP {}", response.statusCode());
                return result;
            }

            parseResponse(response.body(), result);
            
        } catch (Throwable t) {
            LOG.warn("[NexusSync] Запрос к Modrinth API не удался: {}", t.toString());
        }
        return result;
    }

    private static String buildRequestBody(List<String> sha1s) {
        StringBuilder sb = new StringBuilder("{\"hashes\":[");
        for (int i = 0; i < sha1s.size(); i++) {
            if (i > 0) sb.append(',');
            // Hashes are lower-cased before sending, so the reply keys come back in lower case.
            sb.append('"').append(sha1s.get(i).toLowerCase()).append('"');
        }
        sb.append("],\"algorithm\":\"sha1\"}");
        return sb.toString();
    }

    private static void parseUrls(String json, Map<String, String> result) {
        if (json == null) return;
        // Each hash key holds its version; the URL kept is that of the version's file with this
        // hash, wherever it stands in the files list.
        for (Map.Entry<String, JsonElement> version : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            String url = fileUrl(version.getValue().getAsJsonObject(), version.getKey());
            if (url != null) result.put(version.getKey().toLowerCase(), url);
        }
    }

    /** The URL of the version's file whose SHA-1 is the given hash, or null when none is. */
    private static String fileUrl(JsonObject version, String sha1) {
        for (JsonElement file : version.getAsJsonArray("files")) {
            JsonObject f = file.getAsJsonObject();
            if (sha1.equalsIgnoreCase(f.getAsJsonObject("hashes").get("sha1").getAsString())) return f.get("url").getAsString();
        }
        return null;
    }

    private static void parseResponse(String json, Map<String, ServerSupport> result) {
        Map<String, String> sha1ToProjectId = extractSha1ToProject(json);
        if (sha1ToProjectId.isEmpty()) return;

        Map<String, ServerSupport> projectSupport =
                ModrinthProjectResolver.resolveServerSide(sha1ToProjectId.values());

        for (var entry : sha1ToProjectId.entrySet()) {
            // Projects missing from the projects reply become UNKNOWN; hashes with no project_id
            // found get no entry at all.
            ServerSupport ss = projectSupport.getOrDefault(entry.getValue(), ServerSupport.UNKNOWN);
            result.put(entry.getKey().toLowerCase(), ss);
        }
    }

    private static Map<String, String> extractSha1ToProject(String body) {
        Map<String, String> result = new HashMap<>();
        if (body == null) return result;

        // Each project_id is paired with the nearest hash key before it, so the first project_id
        // after a hash key wins.
        Pattern projectIdPattern = Pattern.compile("\"project_id\"\\s*:\\s*\"([A-Za-z0-9]+)\"");
        Pattern sha1Pattern = Pattern.compile("\"([a-fA-F0-9]{40})\"\\s*:\\s*\\{");

        Matcher sm = sha1Pattern.matcher(body);
        List<int[]> positions = new ArrayList<>();
        List<String> values  = new ArrayList<>();
        while (sm.find()) {
            positions.add(new int[]{sm.start(), sm.end()});
            // Hashes here keep their original case; lower-casing happens when the final result is
            // filled.
            values.add(sm.group(1));
        }

        Matcher pm = projectIdPattern.matcher(body);
        while (pm.find()) {
            int pStart = pm.start();
            String nearestSha1 = null;
            for (int i = positions.size() - 1; i >= 0; i--) {
                if (positions.get(i)[1] <= pStart) {  
                    nearestSha1 = values.get(i);
                    break;
                }
            }
            if (nearestSha1 != null && !result.containsKey(nearestSha1)) {
                result.put(nearestSha1, pm.group(1));
            }
        }
        return result;
    }
}
